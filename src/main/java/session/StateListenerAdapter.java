/*
 * No-op StateListener; subclasses override onStateChanged as needed.
 */
package session;

public class StateListenerAdapter implements StateListener {
    @Override
    public void onStateChanged(SessionService service, int state) {
    }
}
