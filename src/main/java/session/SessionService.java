/*
 * Process-wide singleton, created by initialize and fetched by getInstance, that tracks an
 * in-memory session state and tells registered listeners when it changes. It also keeps a
 * persisted set of favourite guide ids. The state is not saved, so each new instance starts at
 * ended. Favourites are read from preferences on every call, changed as a copy and written back
 * with apply.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;

import guidedata.GuideInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The guide session state (0 ended, 2 paused, 3 active) and the favourite guides, kept in the
 * "session" preferences as a set of guide ids.
 */
public class SessionService {
    private static final int STATE_ENDED = 0;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_ACTIVE = 3;

    private static final String PREFS = "session";
    private static final String KEY_FAVOURITES = "favourites";

    private static SessionService instance;

    private final Context context;
    private final List<StateListener> listeners = new ArrayList<>();
    /**
     * Starts ended, so a first setPaused(false) notifies listeners of active.
     */
    private int state = STATE_ENDED;

    private SessionService(Context context) {
        this.context = context;
    }

    /**
     * Creates the service, or keeps the current one when it already runs on the same application.
     */
    public static synchronized void initialize(Context context) {
        // Prefers the application context so the singleton does not hold on to the caller's
        // activity; falls back to the given context when there is none.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context replaces the instance, dropping its listeners and
        // resetting the state to ended.
        if (instance == null || instance.context != app) {
            instance = new SessionService(app);
        }
    }

    public static SessionService getInstance() {
        return instance;
    }

    public void addStateListener(StateListener listener) {
        // Null and duplicate registrations are ignored, so each listener is told once per change.
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeStateListener(StateListener listener) {
        this.listeners.remove(listener);
    }

    public int getState() {
        return this.state;
    }

    public void setPaused(boolean paused) {
        this.setState(paused ? STATE_PAUSED : STATE_ACTIVE);
    }

    public void endSession(int sessionId) {
        this.setState(STATE_ENDED);
    }

    private void setState(int newState) {
        // Setting the current state again notifies nobody.
        if (newState != this.state) {
            this.state = newState;
            // Iterates a copy so listeners may add or remove themselves during the callback
            // without a ConcurrentModificationException.
            for (StateListener listener : new ArrayList<>(this.listeners)) {
                listener.onStateChanged(this, newState);
            }
        }
    }

    public void addFavourite(GuideInfo info) {
        if (info != null) {
            Set<String> ids = this.readFavourites();
            // Ids are stored as strings; adding an id that is already present leaves the set
            // unchanged but still writes it.
            ids.add(String.valueOf(info.getId()));
            this.writeFavourites(ids);
        }
    }

    public void removeFavourite(GuideInfo info) {
        if (info != null) {
            Set<String> ids = this.readFavourites();
            ids.remove(String.valueOf(info.getId()));
            this.writeFavourites(ids);
        }
    }

    public boolean isFavourite(GuideInfo info) {
        return info != null && this.readFavourites().contains(String.valueOf(info.getId()));
    }

    private SharedPreferences prefs() {
        return this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // A copy: the set SharedPreferences returns must not be changed.
    private Set<String> readFavourites() {
        Set<String> stored = this.prefs().getStringSet(KEY_FAVOURITES, null);
        return stored != null ? new HashSet<>(stored) : new HashSet<String>();
    }

    private void writeFavourites(Set<String> ids) {
        this.prefs().edit().putStringSet(KEY_FAVOURITES, ids).apply();
    }
}
