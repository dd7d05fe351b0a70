// Host handler of the custom events its TV app sends, registered per event name with the
// session's BelsarioEventManager.
package tv.belsario.api.session;

public interface BelsarioEventHandler {

    void onEvent(BelsarioEvent event);
}
