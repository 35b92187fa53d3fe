/*
 * Gives the app's fragments access to their hosting activity through FragmentSupport. It turns a
 * content reference into either a guide page shown over the current screen or an external view
 * intent. Calls to the host are skipped while no host is attached.
 */
package basefragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.jgdelval.rutando.visita_plasencia.R;

import fragmenthost.FragmentSupport;

import java.io.File;

/**
 * Base of the app's fragments: keeps the host activity and opens guide contents.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set only when the attaching context implements FragmentSupport and cleared on detach, so it
     * may be null at any call.
     */
    protected FragmentSupport host;
    protected boolean hidden;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentSupport) {
            this.host = (FragmentSupport) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
    }

    public void setActiveSection(int section) {
        if (this.host != null) {
            this.host.setActiveSection(section);
        }
    }

    /**
     * Must match the tag the fragment was shown with, because close asks the host to close that
     * tag.
     */
    protected abstract String getFragmentTag();

    public boolean isRootFragment() {
        return false;
    }

    /**
     * Called by the host when a child fragment opened over this one closes.
     */
    public void onChildFragmentClosed(Bundle result, String tag) {
    }

    protected void close(Bundle result) {
        if (this.host != null) {
            this.host.closeFragment(this.getFragmentTag(), result);
        }
    }

    /**
     * Type 0 shows the guide page contents/<contentId>.html, type 1 opens contentId as a web
     * address; anything else does nothing.
     */
    public void openContent(String contentId, int contentType, FragmentSupport.FragmentArgs args, String title, String subTitle) {
        if (contentId == null) {
            return;
        }
        if (contentType == 0) {
            Activity activity = this.getActivity();
            if (this.host != null && activity != null && args != null) {
                // For example, guide 3 and contentId "intro" give
                // files/guides/3/contents/intro.html, inside the folder MainActivity copies the
                // guide into.
                File page = new File(activity.getFilesDir(), "guides/" + args.getGuideId() + "/contents/" + contentId + ".html");
                // If a ContentFragment is already shown, the host refuses the request and this
                // open is dropped.
                this.host.showFragment(ContentFragment.newInstance(page, title, subTitle), "ContentFragment",
                        R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_right);
            }
        } else if (contentType == 1) {
            try {
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contentId)));
            } catch (ActivityNotFoundException ex) {
                // An address that no installed app handles is only logged.
                Log.w("BaseFragment", "no activity for " + contentId);
            }
        }
    }
}
