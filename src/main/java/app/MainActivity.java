/*
 * Makes sure the selected guide's files exist under the app's files folder, copying them from the
 * bundled assets on first run, and then adds the guide map fragment as the root screen. Child
 * fragments are added through showFragment as named back stack entries. They are removed through
 * closeFragment or Back, after which the root guide fragment receives the result. The guide id is
 * read from the "guide" setting each time it is needed. getArgs gives every fragment one shared
 * FragmentArgs, built on the first request. Audio state, GPS mode and the consumed flag survive
 * recreation through the saved state.
 */
package app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import app.guide.GuideMapFragment;

import basefragment.BaseFragment;

import com.jgdelval.rutando.visita_plasencia.R;

import common.AppStrings;

import fragmenthost.FragmentSupport;
import fragmenthost.ViewLayoutHelper;

import guidedata.Guide;
import guidedata.GuideInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import session.SessionService;

import settings.AppSettings;

/**
 * The launcher activity and the host of the guide's map screen: it copies the bundled guide to the
 * files folder, shows the "GuideFragment" and pushes and closes its child fragments over it.
 */
public class MainActivity extends Activity implements FragmentSupport {

    private static final String GUIDE_TAG = "GuideFragment";

    /**
     * Built lazily by getArgs and shared by every tag; null until the first request after each
     * creation.
     */
    private FragmentArgs args;
    /**
     * The last guide returned by openGuide; closeGuide clears it only when given that same
     * instance.
     */
    private Guide openGuide;
    private boolean audioEnabled = true;
    private int gpsMode;
    /**
     * The restored consumed state, applied to args when getArgs builds it after recreation.
     */
    private boolean argsConsumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These singletons and the restored fields are set before super.onCreate, because that
        // call re-creates saved fragments, which may read settings or call getArgs while
        // attaching.
        AppStrings.initialize(this);
        AppSettings.initialize(this);
        SessionService.initialize(this);
        ViewLayoutHelper.debugEnabled = AppSettings.getInstance().getBoolean("debug", false);
        if (savedInstanceState != null) {
            this.audioEnabled = savedInstanceState.getBoolean("audioEnabled");
            this.gpsMode = savedInstanceState.getInt("gpsMode");
            this.argsConsumed = savedInstanceState.getBoolean("argsConsumed");
        }

        super.onCreate(savedInstanceState);
        int guideId = Integer.parseInt(AppSettings.getInstance().getString("guide", "1"));
        File guideDir = this.getGuideDir(guideId);
        // guide.json marks a guide that is already copied, so the asset copy runs once per guide
        // id; for example, setting "2" checks files/guides/2/guide.json. A failed copy throws and
        // stops the launch.
        if (!new File(guideDir, "guide.json").exists()) {
            try {
                this.copyAsset("guides/" + guideId, guideDir);
            } catch (IOException ex) {
                throw new IllegalStateException("The bundled guide could not be copied", ex);
            }
        }

        // Only on a fresh start: after recreation the FragmentManager restores the guide fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            this.getFragmentManager().beginTransaction()
                    .add(android.R.id.content, GuideMapFragment.createGuideFragment(), GUIDE_TAG).commit();
        }
    }

    private File getGuideDir(int guideId) {
        return new File(this.getFilesDir(), "guides/" + guideId);
    }

    private void copyAsset(String path, File target) throws IOException {
        // AssetManager.list returns a folder's entries and an empty array for a file. Folders
        // therefore recurse with matching child paths, and leaves are copied as files.
        String[] children = this.getAssets().list(path);
        if (children != null && children.length > 0) {
            for (String child : children) {
                this.copyAsset(path + "/" + child, new File(target, child));
            }
        } else {
            // Parent folders are created first because FileOutputStream does not create them.
            target.getParentFile().mkdirs();
            try (InputStream in = this.getAssets().open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("audioEnabled", this.audioEnabled);
        outState.putInt("gpsMode", this.gpsMode);
        // Uses the live consumed state when args exists; otherwise it carries the restored flag
        // forward so the flag lasts through repeated recreation.
        outState.putBoolean("argsConsumed", this.args != null ? this.args.isConsumed() : this.argsConsumed);
    }

    @Override
    public FragmentArgs getArgs(String tag) {
        // The tag is ignored. setAudioState and setGpsMode change only the fields, which feed args
        // when it is next built here.
        if (this.args == null) {
            int guideId = Integer.parseInt(AppSettings.getInstance().getString("guide", "1"));
            this.args = new FragmentArgs(guideId, new GuideInfo(this.getGuideDir(guideId)), this.audioEnabled, this.gpsMode,
                    null, this.getIntent().getExtras());
            if (this.argsConsumed) {
                this.args.consume();
            }
        }
        return this.args;
    }

    @Override
    public Guide openGuide(int guideId) {
        this.openGuide = new Guide(this.getGuideDir(guideId));
        return this.openGuide;
    }

    @Override
    public void closeGuide(Guide guide) {
        // Compares by identity, so closing an older Guide does not clear a newer one opened since.
        if (this.openGuide == guide) {
            this.openGuide = null;
        }
    }

    @Override
    public boolean showFragment(BaseFragment fragment, String tag, int enterAnimator, int exitAnimator) {
        FragmentManager manager = this.getFragmentManager();
        // A tag that is already present refuses the request with false, so the same screen cannot
        // be pushed twice.
        if (manager.findFragmentByTag(tag) != null) {
            return false;
        }
        // The same animators are used for the pop. The back stack entry is named by the tag so
        // that closeFragment can pop it by name.
        manager.beginTransaction().setCustomAnimations(enterAnimator, exitAnimator, enterAnimator, exitAnimator)
                .add(android.R.id.content, fragment, tag).addToBackStack(tag).commit();
        // Runs the commit now, so the fragment can be found by its tag as soon as this returns.
        manager.executePendingTransactions();
        return true;
    }

    @Override
    public void closeFragment(String tag, Bundle result) {
        FragmentManager manager = this.getFragmentManager();
        if (manager.findFragmentByTag(tag) != null) {
            // The inclusive pop removes that entry and everything pushed above it. The root guide
            // fragment is not on the back stack, so it stays and then receives the result. An
            // unknown tag does nothing and sends no callback.
            manager.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            BaseFragment guideFragment = (BaseFragment) manager.findFragmentByTag(GUIDE_TAG);
            if (guideFragment != null) {
                guideFragment.onChildFragmentClosed(result, tag);
            }
        }
    }

    /** Back closes the child fragment on top, and leaves the screen when there is none. */
    @Override
    public void onBackPressed() {
        FragmentManager manager = this.getFragmentManager();
        int count = manager.getBackStackEntryCount();
        if (count > 0) {
            // The top entry's name is the tag given to showFragment, so Back goes through
            // closeFragment with a null result.
            this.closeFragment(manager.getBackStackEntryAt(count - 1).getName(), null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Fragment findFragment(String tag) {
        return this.getFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void setAudioState(boolean enabled, boolean debug) {
        this.audioEnabled = enabled;
    }

    @Override
    public void setGpsMode(int mode, boolean b) {
        this.gpsMode = mode;
    }

    @Override
    public void openSystemSettings(int which) {
        this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void setActiveSection(int section) {
        // section must be an index into R.array.section_names; an index out of range throws
        // ArrayIndexOutOfBoundsException.
        this.setTitle(this.getResources().getStringArray(R.array.section_names)[section]);
    }
}
