// Result callback of the SDK's asynchronous operations (commands, controllers, config and
// metadata fetches): one of onSuccess / onFailure is called, once.
package tv.belsario.utils;

public interface ICommandCallback<T> {

    void onSuccess(T result);

    void onFailure(BelsarioError error);
}
