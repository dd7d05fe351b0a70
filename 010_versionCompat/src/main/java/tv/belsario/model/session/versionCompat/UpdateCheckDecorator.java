/*
 * Wraps another sanitizer behind a storage check. It asks BelsarioStorage whether the check was
 * already performed for a hard-coded SDK version. If not, it logs, runs the wrapped sanitizer,
 * then passes the version to BelsarioStorage.performUpdate.
 */
package tv.belsario.model.session.versionCompat;

import tv.belsario.model.session.BelsarioStorage;

public class UpdateCheckDecorator extends AbstractUpdateSanitizer {

    public static final String TAG = "UpdateCheckDecorator";

    private IUpdateSanitizer mUpdate;

    public UpdateCheckDecorator(IUpdateSanitizer update) {
        mUpdate = update;
    }

    @Override
    public void sanitizeUpdate() {
        String currentSDKVersion = "6.9.3-smarthandoff-rc23";
        boolean alreadyPerformedUpdateCheck = BelsarioStorage.alreadyPerformedUpdateCheck(currentSDKVersion);

        if (!alreadyPerformedUpdateCheck) {
            log(TAG, String.format("Sanitizing update for new version: %s",
                    currentSDKVersion));

            mUpdate.sanitizeUpdate();

            // Reached only after the wrapped sanitizer returns normally; if that call throws, this
            // step is skipped.
            BelsarioStorage.performUpdate(currentSDKVersion);
        }
    }

}
