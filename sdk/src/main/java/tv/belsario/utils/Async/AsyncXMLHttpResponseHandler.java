// AsyncHttp callback that SAX-parses a 2xx response body into the given parser, then calls
// onSuccess(status, headers), or onFailure(status, headers, error) when the request or the parse fails.
package tv.belsario.utils.Async;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import tv.belsario.utils.Logger;

public abstract class AsyncXMLHttpResponseHandler<T extends DefaultHandler> extends AsyncHttpResponseHandler {

    private static final String LOG_TAG = AsyncXMLHttpResponseHandler.class.getSimpleName();

    /**
     * Thrown by a parser once it has read all it needs; the parse then stops and counts as a
     * success.
     */
    public static class SAXParserSuccessInterruptionException extends SAXException {
        public SAXParserSuccessInterruptionException() {
            super("Parsing stopped early by the parser");
        }
    }

    private final T mParser;

    public AsyncXMLHttpResponseHandler(T parser) {
        mParser = parser;
    }

    public abstract void onSuccess(int statusCode, Header[] headers);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable error);

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace aware, so parsers get the local names of elements in the DIAL/UPnP namespaces.
            factory.setNamespaceAware(true);
            byte[] body = (null != responseBody) ? responseBody : new byte[0];
            factory.newSAXParser().parse(new InputSource(new ByteArrayInputStream(body)), mParser);
        } catch (SAXParserSuccessInterruptionException e) {
            // The parser has what it needs.
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Failed to parse XML response: " + e);
            onFailure(statusCode, headers, e);
            return;
        }
        onSuccess(statusCode, headers);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, error);
    }
}
