// AsyncHttp callback that parses the response body as JSON and calls the onSuccess / onFailure
// overload for what it holds: an object, an array, or else the plain text.
package tv.belsario.utils.Async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;

/**
 * Subclasses implement the six typed overloads below; the byte-array callbacks from the base class
 * are final and choose among them.
 */
public abstract class AsyncJSONHttpResponseHandler extends AsyncHttpResponseHandler {

    public abstract void onSuccess(int statusCode, Header[] headers, JSONObject response);

    public abstract void onSuccess(int statusCode, Header[] headers, JSONArray response);

    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse);

    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable error);

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String text = toText(responseBody);
        Object json;
        try {
            json = parse(text);
        } catch (JSONException e) {
            onFailure(statusCode, headers, text, e);
            return;
        }
        if (json instanceof JSONObject) {
            onSuccess(statusCode, headers, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onSuccess(statusCode, headers, (JSONArray) json);
        } else {
            // Reached for an empty or whitespace body and for a bare value: a body of 42 calls
            // this with "42", and no body calls it with null.
            onSuccess(statusCode, headers, text);
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        String text = toText(responseBody);
        Object json;
        try {
            json = parse(text);
        } catch (JSONException e) {
            // On the failure path a parse error is dropped, so the request's own error is the one
            // reported.
            json = null;
        }
        if (json instanceof JSONObject) {
            onFailure(statusCode, headers, error, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onFailure(statusCode, headers, error, (JSONArray) json);
        } else {
            // text is null when no body arrived.
            onFailure(statusCode, headers, text, error);
        }
    }

    private static String toText(byte[] responseBody) {
        // A null body stays null instead of becoming an empty string.
        return (null != responseBody) ? new String(responseBody, StandardCharsets.UTF_8) : null;
    }

    /** Returns a JSONObject, a JSONArray, or null when the text is empty or a bare JSON value. */
    private static Object parse(String text) throws JSONException {
        if (null == text || text.trim().isEmpty()) {
            return null;
        }
        // nextValue reads only the first value, so text after it is not checked: "{} x" still
        // gives the object.
        Object value = new JSONTokener(text).nextValue();
        // Strings, numbers, booleans and JSONObject.NULL all map to null, which sends the caller
        // to the String overload.
        return (value instanceof JSONObject || value instanceof JSONArray) ? value : null;
    }
}
