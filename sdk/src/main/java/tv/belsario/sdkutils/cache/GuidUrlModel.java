// One stored entry of the GUID to image URL cache, saved with Gson by BelsarioStorage (the map's
// key is the GUID).
package tv.belsario.sdkutils.cache;

public class GuidUrlModel {

    private final String url;

    public GuidUrlModel(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
