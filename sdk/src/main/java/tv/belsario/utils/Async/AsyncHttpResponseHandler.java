// Callback of an AsyncHttp request with the raw response body, called on the main thread:
// onSuccess for a 2xx status, onFailure otherwise (status 0 when no response arrived).
package tv.belsario.utils.Async;

public abstract class AsyncHttpResponseHandler {

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /** Called by AsyncHttp on its own thread; hands the result to the main thread. */
    void sendResult(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        AsyncManager.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (null == error && statusCode >= 200 && statusCode < 300) {
                    onSuccess(statusCode, headers, responseBody);
                } else {
                    onFailure(statusCode, headers, responseBody, error);
                }
            }
        });
    }
}
