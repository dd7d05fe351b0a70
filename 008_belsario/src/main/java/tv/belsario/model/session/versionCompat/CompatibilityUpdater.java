package tv.belsario.model.session.versionCompat;

/**
 * Utility class to perform post-install updates and sanity checks
 * for the current Belsario SDK version.
 */

public class CompatibilityUpdater {

    /* Performs an update check to perform any post-installation updates / sanity checks */
    public static void performUpdateCheck() {
        // Keep this equal to the version string in UpdateCheckDecorator. This one only picks the
        // sanitizer. The decorator's copy decides whether the check already ran.
        String currentSDKVersion = "6.9.7-dev-url-rc2";

        IUpdateSanitizer updateSanitizer = Factory.getUpdateSanitizer(currentSDKVersion);

        updateSanitizer.sanitizeUpdate();
    }

    /* Factory to return the update check implementation for the specific SDK version */
    private static class Factory {
        public static IUpdateSanitizer getUpdateSanitizer(String sdkVersion) {
            IUpdateSanitizer updateSanitizer = null;

            // Every version, known or not, falls through to the default sanitizer.
            switch (sdkVersion) {
                default:
                    updateSanitizer = new DefaultUpdateSanitizer();
            }

            // Whatever we return just wrap around an update check decorator to
            // ensure this check is performed once per update.
            updateSanitizer = new UpdateCheckDecorator(updateSanitizer);
            return updateSanitizer;
        }
    }
}
