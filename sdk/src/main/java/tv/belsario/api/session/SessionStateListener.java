// Host listener of BelsarioSessionManager's session state: 1 no TV available, 2 not connected,
// 3 connecting, 4 connected.
package tv.belsario.api.session;

public interface SessionStateListener {

    void onSessionStateChanged(int newState);
}
