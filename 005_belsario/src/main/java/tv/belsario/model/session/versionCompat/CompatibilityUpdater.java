/*
 * Runs a one-time update sanitizer for a fixed SDK version. The factory wraps the default
 * sanitizer in an UpdateCheckDecorator for every version, so the run-once check happens in the
 * decorator.
 */
package tv.belsario.model.session.versionCompat;

public class CompatibilityUpdater {

    private static class Factory {

        public static IUpdateSanitizer getUpdateSanitizer(String version) {
            switch (version) {
                default:
                    // nested decorator
                    return new UpdateCheckDecorator(new DefaultUpdateSanitizer());
            }
        }
    }

    public static void performUpdateCheck() {
        final String currentSDKVersion = "6.9.3-smarthandoff-rc25";
        IUpdateSanitizer updateSanitizer = Factory.getUpdateSanitizer(currentSDKVersion);
        updateSanitizer.sanitizeUpdate();
    }

}
