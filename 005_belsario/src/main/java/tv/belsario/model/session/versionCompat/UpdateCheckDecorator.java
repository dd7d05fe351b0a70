/*
 * Wraps another sanitizer so it runs at most once per SDK version. If storage reports no check yet
 * for the fixed version string, it logs, runs the wrapped sanitizer and then records the version
 * through performUpdate. If the wrapped call throws, the version is not recorded.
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
        final String currentSDKVersion = "6.9.3-smarthandoff-rc25";
        boolean alreadyPerformedUpdateCheck = BelsarioStorage.alreadyPerformedUpdateCheck(currentSDKVersion);

        if (!alreadyPerformedUpdateCheck) {
            log(TAG, String.format("Sanitizing update for new version: %s", currentSDKVersion));
            mUpdate.sanitizeUpdate();
            BelsarioStorage.performUpdate(currentSDKVersion);
        }

    }
}
