/*
 * Declares what the hosting activity offers its fragments: start arguments looked up by tag,
 * opening and closing guides, showing, finding and closing fragments with a result Bundle, audio
 * and GPS settings, system settings and the active section. FragmentArgs carries one fragment's
 * start values. Its launch extras are meant to be read once, and consume() records that they have
 * been used.
 */
package fragmenthost;

import android.app.Fragment;
import android.os.Bundle;

import basefragment.BaseFragment;

import guidedata.Guide;
import guidedata.GuideInfo;

/**
 * What the hosting activity offers its fragments.
 */
public interface FragmentSupport {
    FragmentArgs getArgs(String tag);

    Guide openGuide(int guideId);

    void closeGuide(Guide guide);

    boolean showFragment(BaseFragment fragment, String tag, int enterAnimator, int exitAnimator);

    void closeFragment(String tag, Bundle result);

    Fragment findFragment(String tag);

    void setAudioState(boolean enabled, boolean debug);

    void setGpsMode(int mode, boolean b);

    void openSystemSettings(int which);

    void setActiveSection(int section);

    /**
     * The start values of a fragment. The launch extras are read once: consume() marks them used.
     */
    class FragmentArgs {
        private final int guideId;
        private final GuideInfo guideInfo;
        private final boolean audioEnabled;
        private final int gpsMode;
        private final Bundle savedState;
        private final Bundle extras;
        /**
         * False until consume() is called; nothing here resets it, so once consumed the args stay
         * consumed.
         */
        private boolean consumed;

        public FragmentArgs(int guideId, GuideInfo info, boolean audio, int gpsMode, Bundle savedState, Bundle extras) {
            this.guideId = guideId;
            this.guideInfo = info;
            this.audioEnabled = audio;
            this.gpsMode = gpsMode;
            this.savedState = savedState;
            this.extras = extras;
        }

        public int getGuideId() {
            return this.guideId;
        }

        public GuideInfo getGuideInfo() {
            return this.guideInfo;
        }

        public boolean isAudioEnabled() {
            return this.audioEnabled;
        }

        public int getGpsMode() {
            return this.gpsMode;
        }

        public Bundle getSavedState() {
            return this.savedState;
        }

        /**
         * An extra as text (numbers included), or def when absent.
         */
        @SuppressWarnings("deprecation")
        public String getString(String key, String def) {
            // A null extras Bundle and a missing key both give def; a stored number such as
            // Integer 5 comes back as "5".
            Object value = this.extras != null ? this.extras.get(key) : null;
            return value != null ? value.toString() : def;
        }

        public boolean isConsumed() {
            return this.consumed;
        }

        public void consume() {
            this.consumed = true;
        }
    }
}
