// One HTTP response header (name and value), handed to the AsyncHttp response handlers.
package tv.belsario.utils.Async;

public class Header {

    private final String mName;
    private final String mValue;

    public Header(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
