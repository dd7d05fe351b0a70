// Base of the update sanitizers, with their shared logging.
package tv.belsario.model.session.versionCompat;

import tv.belsario.utils.Logger;

public abstract class AbstractUpdateSanitizer implements IUpdateSanitizer {

    protected void log(String tag, String msg) {
        Logger.i(tag, msg);
    }
}
