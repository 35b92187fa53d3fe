/*
 * Callback for session state changes, receiving the new state value.
 */
package session;

public interface StateListener {
    void onStateChanged(SessionService service, int state);
}
