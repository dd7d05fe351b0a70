// SAX handler for the ECP "query/apps" reply (<apps><app id="12" ...>Name</app>...</apps>):
// sets mFound when an app element carries the wanted app id.
package tv.belsario.model.controllers.services.ecp;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;

public class ECPAppListParser extends DefaultHandler {

    private final String mAppId;

    public boolean mFound = false;

    public ECPAppListParser(String appId) {
        mAppId = appId;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ("app".equalsIgnoreCase(localName) && mAppId.equals(attributes.getValue("id"))) {
            mFound = true;
            // Nothing after the match matters, so the parse stops here and counts as a success.
            throw new AsyncXMLHttpResponseHandler.SAXParserSuccessInterruptionException();
        }
    }
}
