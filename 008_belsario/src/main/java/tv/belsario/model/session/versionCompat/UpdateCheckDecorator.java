package tv.belsario.model.session.versionCompat;

import tv.belsario.model.session.BelsarioStorage;

/**
 * Wrapper around an underlying IUpdateSanitizer to ensure its update check
 * is performed only once per Belsario SDK version
 */

public class UpdateCheckDecorator extends AbstractUpdateSanitizer {
    public static final String TAG = "UpdateCheckDecorator";

    // Underlying IUpdateSanitizer instance to delegate to
    private IUpdateSanitizer mUpdate;

    public UpdateCheckDecorator(IUpdateSanitizer update) {
        mUpdate = update;
    }

    @Override
    public void sanitizeUpdate() {
        // This literal is the storage key, so the check runs again only when this string changes.
        String currentSDKVersion = "6.9.7-dev-url-rc2";

        // See if we've performed an update check for this version already
        boolean alreadyPerformedUpdateCheck = BelsarioStorage.alreadyPerformedUpdateCheck(currentSDKVersion);

        if (!alreadyPerformedUpdateCheck) {
            // Perform update check
            log(TAG, String.format("Sanitizing update for new version: %s", currentSDKVersion));
            // The version is recorded only after this returns. If it throws, nothing is stored and
            // the check runs again next time.
            mUpdate.sanitizeUpdate();
            // Set that we've performed update check for this SDK version.
            BelsarioStorage.performUpdate(currentSDKVersion);
        }
    }
}
