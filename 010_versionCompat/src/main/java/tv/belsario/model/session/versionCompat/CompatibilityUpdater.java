/*
 * Picks and runs the update sanitizer for a hard-coded SDK version. The factory wraps a
 * DefaultUpdateSanitizer in an UpdateCheckDecorator, so performUpdateCheck goes through the
 * decorator's storage check before any sanitizing happens.
 */
package tv.belsario.model.session.versionCompat;

public class CompatibilityUpdater {

    public static void performUpdateCheck() {
        String currentSDKVersion = "6.9.3-smarthandoff-rc23";
        IUpdateSanitizer updateSanitizer = Factory.getUpdateSanitizer(currentSDKVersion);
        updateSanitizer.sanitizeUpdate();
    }

    private static class Factory {

        public static IUpdateSanitizer getUpdateSanitizer(String sdkVersion) {

            // Every SDK version currently uses the default sanitizer, run at most once per version
            switch (sdkVersion) {
                default:
                    IUpdateSanitizer update = new DefaultUpdateSanitizer();
                    // With this wrapping, the default sanitizer runs only when the decorator's
                    // storage check reports no earlier check.
                    return new UpdateCheckDecorator(update);
            }

        }
    }

}
