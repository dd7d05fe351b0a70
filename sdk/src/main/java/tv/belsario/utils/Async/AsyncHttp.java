// Singleton HTTP client of the device protocol commands, on OkHttp. Requests run on OkHttp's
// threads; each result reaches its handler on the main thread.
package tv.belsario.utils.Async;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import tv.belsario.utils.Logger;

/**
 * All public methods return at once and report through handler.sendResult, called once per
 * request: status, headers, body and error, with status 0 and null headers and body when no HTTP
 * response was read.
 */
public class AsyncHttp {

    private static final String LOG_TAG = AsyncHttp.class.getSimpleName();

    /**
     * Each body's media type also becomes the request's Content-Type header, so the JSON, XML and
     * text posts need no explicit header for it.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_XML = MediaType.get("text/xml; charset=utf-8");
    private static final MediaType MEDIA_TYPE_TEXT = MediaType.get("text/plain; charset=utf-8");

    /**
     * Each timeout limits its own phase (connecting, one read, one write), not the whole call, so
     * a slow but steady transfer can run past 10 seconds in total.
     */
    private static final long TIMEOUT_SECONDS = 10;
    private static final long FAST_TIMEOUT_SECONDS = 3;

    private static AsyncHttp sInstance;

    private final OkHttpClient mClient;
    /** Short timeouts, for lookups that are retried rather than waited for (SSDP descriptions). */
    private final OkHttpClient mFastClient;
    /** Accepts any certificate and host name: for TVs that serve HTTPS with self-signed certificates. */
    private OkHttpClient mTrustAllClient;

    /**
     * Synchronized so that threads calling this together before the first instance exists still
     * end up sharing one client and its connection pool.
     */
    public static synchronized AsyncHttp getInstance() {
        if (null == sInstance) {
            sInstance = new AsyncHttp();
        }
        return sInstance;
    }

    private AsyncHttp() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        // newBuilder shares mClient's connection pool and dispatcher. Only connect and read drop
        // to 3 seconds; the write timeout stays at 10.
        mFastClient = mClient.newBuilder()
                .connectTimeout(FAST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(FAST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    public void get(String url, AsyncHttpResponseHandler handler) {
        send(mClient, url, "GET", null, null, handler);
    }

    public void get(String url, Map<String, String> headers, AsyncHttpResponseHandler handler) {
        send(mClient, url, "GET", headers, null, handler);
    }

    public void get(String url, Map<String, String> headers, AsyncHttpResponseHandler handler, boolean trustAllCertificates) {
        send(client(trustAllCertificates), url, "GET", headers, null, handler);
    }

    public void getFast(String url, AsyncHttpResponseHandler handler) {
        send(mFastClient, url, "GET", null, null, handler);
    }

    /** Posts the params form-encoded; null params give an empty body. */
    public void post(String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
        FormBody.Builder form = new FormBody.Builder();
        if (null != params) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // String.valueOf turns a null value into the text "null" rather than dropping the
                // field.
                form.add(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        send(mClient, url, "POST", null, form.build(), handler);
    }

    /** Posts the params as a text/plain body of URL-encoded key=value pairs joined by '&'. */
    public void postText(String url, Map<String, String> params, AsyncHttpResponseHandler handler) {
        StringBuilder text = new StringBuilder();
        if (null != params) {
            try {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (text.length() > 0) {
                        text.append('&');
                    }
                    // URLEncoder uses form encoding: the key "a b" with value "x&y" becomes
                    // "a+b=x%26y", so an '&' inside a value cannot split a pair.
                    text.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported.
                throw new IllegalStateException(e);
            }
        }
        // No params, or an empty map, still sends a text/plain body, only with zero length.
        send(mClient, url, "POST", null, RequestBody.create(text.toString(), MEDIA_TYPE_TEXT), handler);
    }

    public void postJSON(String url, JSONObject json, AsyncHttpResponseHandler handler) {
        postJSON(url, null, json, handler);
    }

    public void postJSON(String url, Map<String, String> headers, JSONObject json, AsyncHttpResponseHandler handler) {
        // json must not be null: toString() is called before the request is built.
        send(mClient, url, "POST", headers, RequestBody.create(json.toString(), MEDIA_TYPE_JSON), handler);
    }

    public void postXML(String url, Map<String, String> headers, String xml, AsyncHttpResponseHandler handler) {
        send(mClient, url, "POST", headers, RequestBody.create(xml, MEDIA_TYPE_XML), handler);
    }

    /** PUT with an empty body. */
    public void put(String url, AsyncHttpResponseHandler handler) {
        // OkHttp rejects a PUT with no body, so an empty byte array with no media type is sent
        // instead.
        send(mClient, url, "PUT", null, RequestBody.create(new byte[0], null), handler);
    }

    public void putJSON(String url, Map<String, String> headers, JSONObject json, AsyncHttpResponseHandler handler, boolean trustAllCertificates) {
        send(client(trustAllCertificates), url, "PUT", headers, RequestBody.create(json.toString(), MEDIA_TYPE_JSON), handler);
    }

    public void delete(String url, AsyncHttpResponseHandler handler) {
        // OkHttp accepts DELETE with a null body, so no body is sent at all.
        send(mClient, url, "DELETE", null, null, handler);
    }

    private void send(OkHttpClient client, final String url, final String method, Map<String, String> headers,
                      RequestBody body, final AsyncHttpResponseHandler handler) {
        Request request;
        try {
            // Request.Builder throws IllegalArgumentException for a URL it cannot parse, and
            // method() throws when the body does not suit the method; both land in the catch
            // below.
            Request.Builder builder = new Request.Builder().url(url).method(method, body);
            if (null != headers) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // header() replaces any value already set under that name, compared without
                    // case, so map keys that differ only in case leave just the last one iterated.
                    builder.header(header.getKey(), header.getValue());
                }
            }
            request = builder.build();
        } catch (RuntimeException e) {
            // A malformed URL or header fails like a request that got no response.
            Logger.w(LOG_TAG, method + " " + url + " not sent: " + e);
            handler.sendResult(0, null, null, e);
            return;
        }

        // enqueue hands the call to OkHttp's dispatcher, so send returns before any network work;
        // exactly one of the two callbacks below runs per call.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                int statusCode = response.code();
                // Repeated header names stay separate entries, in the order the response sent
                // them.
                Header[] headers = new Header[response.headers().size()];
                for (int i = 0; i < headers.length; i++) {
                    headers[i] = new Header(response.headers().name(i), response.headers().value(i));
                }
                byte[] responseBody;
                try {
                    // The whole body is read into memory. A read error is reported through
                    // onFailure, so the handler sees status 0 even though a status line arrived.
                    responseBody = response.body().bytes();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    // Closing in finally frees the connection on both the success and the failure
                    // path. response.code() and message() stay usable afterwards because they do
                    // not come from the body.
                    response.close();
                }
                Throwable error = null;
                // Only 2xx counts as success, but other codes still pass their status, headers and
                // body. For example, a 404 with reason "Not Found" arrives as statusCode 404 with
                // the error "HTTP 404 Not Found".
                if (statusCode < 200 || statusCode >= 300) {
                    Logger.d(LOG_TAG, method + " " + url + " answered " + statusCode);
                    error = new IOException("HTTP " + statusCode + " " + response.message());
                }
                handler.sendResult(statusCode, headers, responseBody, error);
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.d(LOG_TAG, method + " " + url + " failed: " + e);
                // Covers connection, timeout and cancel errors, plus body read errors forwarded
                // from onResponse. All of them look the same to the handler: status 0 with the
                // IOException.
                handler.sendResult(0, null, null, e);
            }
        });
    }

    /**
     * Synchronized so that the lazily built client is created once and then reused by every later
     * call that asks for it. Passing false returns the shared default client.
     */
    private synchronized OkHttpClient client(boolean trustAllCertificates) {
        if (!trustAllCertificates) {
            return mClient;
        }
        if (null == mTrustAllClient) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAll}, null);
                mTrustAllClient = mClient.newBuilder()
                        .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return true;
                            }
                        })
                        .build();
            } catch (Exception e) {
                throw new IllegalStateException("TLS not available", e);
            }
        }
        return mTrustAllClient;
    }
}
