/*
 * Runs the version upgrade sanitizer for the SDK version string hard-coded here, using the nested
 * factory to build it.
 */
package tv.belsario.model.session.versionCompat;

public class CompatibilityUpdater {
    public static void performUpdateCheck() {

        String currentSDKVersion = "6.9.2-rc57-search-dpad";

        // Get the appropriate version specific sanitizer if any
        IUpdateSanitizer updateSanitizer = Factory.getUpdateSanitizer(currentSDKVersion);

        updateSanitizer.sanitizeUpdate();

    }

    private static class Factory {
        public static IUpdateSanitizer getUpdateSanitizer(String sdkVersion) {

            IUpdateSanitizer sanitizer = null;

            // Every version takes the default branch, so the default sanitizer always runs wrapped
            // in the once-per-version decorator.
            switch (sdkVersion) {
                default:
                    sanitizer = new UpdateCheckDecorator( new DefaultUpdateSanitizer());
                    break;
            }

            return sanitizer;
        }
    }
}
