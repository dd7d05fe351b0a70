/*
 * SAX handler for one DIAL app-status XML response. It records whether a name element's text
 * equals the requested app name, ignoring case, and turns the text of the first state element into
 * an AppState plus an optional install URL. Element text is gathered through flags set in
 * startElement and cleared in endElement. The end of the first state element throws
 * SAXParserSuccessInterruptionException so the rest of the document is not parsed. GetAppStatus
 * creates one instance per request and reads the public fields afterwards.
 */
package tv.belsario.model.controllers.services.dial;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import tv.belsario.model.controllers.services.common.AppState;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Logger;

/**
 * Handles XML response from a DIAL get APIs call
 */
public class DIALGetResponseParser extends DefaultHandler {

    public static String LOG_TAG = DIALGetResponseParser.class.getName();

    /**
     * Public result fields read by the caller after parsing. mDialAppState stays INVALID when no
     * state element is read.
     */
    public Boolean mFound = false;
    public AppState mDialAppState = AppState.INVALID;
    public String mDialInstallURI = null;
    public String mDialName = null;

    private boolean mParsingName = false;
    private boolean mParsingState = false;
    private StringBuilder mNameChars = null;
    private StringBuilder mStateChars = null;

    public DIALGetResponseParser(String dialName) {
        mDialName = dialName;

        mNameChars = new StringBuilder();
        mStateChars = new StringBuilder();
    }

    // ----------------------------------------------------------------------
    // org.xml.sax.ContentHandler Methods
    // ----------------------------------------------------------------------

    @Override
    public void startDocument() throws SAXException {
        return;
    }

    @Override
    public void endDocument() throws SAXException {
        return;
    }

    @Override
    public void startElement(
            final String uri,
            final String localName,
            final String qName,
            final Attributes attfs) throws SAXException {
        // Matches on either the local name or the qualified name, ignoring case, so the element is
        // found whether or not the parser is namespace-aware.
        if ((!TextUtils.isEmpty(localName) && localName.equalsIgnoreCase("name")) || (!TextUtils.isEmpty(qName) && qName.equalsIgnoreCase("name"))) {
            mParsingName = true;
        } else if ((!TextUtils.isEmpty(localName) && localName.equalsIgnoreCase("state")) || (!TextUtils.isEmpty(qName) && qName.equalsIgnoreCase("state"))) {
            mParsingState = true;
        }
    }

    @Override
    public void endElement(
            final String uri,
            final String localName,
            final String qName) throws SAXException {
        // Text of every name element goes into the same builder, and only a case-insensitive exact
        // match with the requested name sets mFound.
        if (((!TextUtils.isEmpty(localName) && localName.equalsIgnoreCase("name")) || (!TextUtils.isEmpty(qName) && qName.equalsIgnoreCase("name"))) && mParsingName == true) {
            mParsingName = false;
            Logger.v(LOG_TAG, "Name = " + mNameChars.toString());
            if (mNameChars.toString().equalsIgnoreCase(mDialName)) {
                mFound = true;
            }
        } else if ((!TextUtils.isEmpty(localName) && localName.equalsIgnoreCase("state")) || (!TextUtils.isEmpty(qName) && qName.equalsIgnoreCase("state"))) {
            if (mParsingState == true) {
                mParsingState = false;
                mDialAppState = getState(mStateChars.toString());
                Logger.v(LOG_TAG, "State = " + mStateChars.toString() + " " + mDialAppState.toString());
            }

            // Stop parsing once the state has been read
            throw new AsyncXMLHttpResponseHandler.SAXParserSuccessInterruptionException();
        }
    }

    @Override
    public void characters(final char[] chars, final int start, final int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so the text is appended rather
        // than assigned.
        if (mParsingName == true) {
            mNameChars.append(chars, start, length);
        } else if (mParsingState == true) {
            mStateChars.append(chars, start, length);
        }
    }

    public AppState getState(String stateString) {
        // Parse stateString that can have embedded URL like below
        // "<state>installable=http://apps.example/receiver/abc123</state>"
        String state[] = stateString.split("=", 2);
        // Text that does not match an AppState name after upper-casing, including surrounding
        // whitespace, makes valueOf throw IllegalArgumentException.
        AppState appState = AppState.valueOf(state[0].toUpperCase());

        // If state is INSTALLABLE, this will contain install URL
        if ((appState == AppState.INSTALLABLE) && (state.length > 1) && (null != state[1])) {
            mDialInstallURI = state[1];
        }

        return appState;
    }
}
