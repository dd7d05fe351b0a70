// What PollAppInstallDelegate needs from a service controller (ECP, MSF, webOS): one check of
// whether the app is installed, and the app id for its log lines.
package tv.belsario.model.controllers.services.common.pollappinstall;

import tv.belsario.utils.ICommandCallback;

public interface IPollAppInstallDelegator {

    /**
     * Answers true through onSuccess when the app is installed, false when it is not yet.
     */
    void cmdIsAppAvailable(ICommandCallback<Boolean> commandCallback);

    String getAppID();
}
