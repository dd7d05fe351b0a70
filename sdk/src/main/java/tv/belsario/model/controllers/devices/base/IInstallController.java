// A controller that can tell whether the TV app is installed and have the TV install it.
package tv.belsario.model.controllers.devices.base;

import java.util.HashMap;

import tv.belsario.utils.ICommandCallback;

public interface IInstallController {

    void isAppRunning(ICommandCallback<Boolean> callback);

    void isAppInstalled(ICommandCallback<Boolean> callback);

    boolean launchApp(HashMap<String, String> params, boolean reconnect, IAppConnectionController.IAppConnectionCallback callback);

    void launchAppStore(ICommandCallback<Boolean> callback);

    void pollAppInstalled(ICommandCallback<Boolean> callback);
}
