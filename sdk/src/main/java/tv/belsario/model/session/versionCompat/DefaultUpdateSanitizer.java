// The update step every SDK version runs (once, through UpdateCheckDecorator): drops the devices
// and services saved by the previous version, whose stored format may differ; discovery saves
// them again.
package tv.belsario.model.session.versionCompat;

import tv.belsario.model.session.BelsarioStorage;

public class DefaultUpdateSanitizer extends AbstractUpdateSanitizer {

    private static final String LOG_TAG = DefaultUpdateSanitizer.class.getSimpleName();

    @Override
    public void sanitizeUpdate() {
        log(LOG_TAG, "Clearing saved devices and services");
        BelsarioStorage.clearDevicesAndServices();
    }
}
