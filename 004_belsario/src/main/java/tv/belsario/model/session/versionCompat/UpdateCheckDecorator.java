/*
 * Decorator that runs the wrapped sanitizer at most once per SDK version, using BelsarioStorage to
 * record which version was handled.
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

        String currentSDKVersion = "6.9.2-rc57-search-dpad";

        boolean alreadyPerformedUpdate = BelsarioStorage.alreadyPerformedUpdateCheck(
                currentSDKVersion);

        // Perform sanitization unless already performed
        if (!alreadyPerformedUpdate) {

            log(TAG, String.format("Sanitizing update for new version: %s",
                    currentSDKVersion));

            mUpdate.sanitizeUpdate();

            // Marked only after the wrapped sanitizer returns, so if it throws, the version stays
            // unmarked and is sanitized again on the next check.
            BelsarioStorage.performUpdate(currentSDKVersion);
        }

    }
}
