/*
 * Builds the layered controller for a discovered device, or returns null. It first validates the
 * instance, its services, its config permission and its app config, then maps it to a controller
 * type. Next it constructs the concrete controller by reflection, gives it a sync client and wraps
 * it in the type's connection-strategy extension. An AppDisconnectionExtension is slotted
 * underneath when the underlying sync client is a DefaultSyncClient or a GCCustomChannelClient.
 * For receiver-with-applets targets, an AppletController is stacked on top with the same
 * treatment, and the result is finally wrapped in a MetricsExtension.
 */
package tv.belsario.model.controllers.devices.factory;

import java.lang.reflect.Constructor;

import tv.belsario.config.api.ConfigHelper;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.TargetAppType;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.controllers.devices.extensions.connection.AppConnectionExtension;
import tv.belsario.model.controllers.devices.extensions.disconnection.AppDisconnectionExtension;
import tv.belsario.model.controllers.devices.extensions.metrics.MetricsExtension;
import tv.belsario.model.controllers.devices.proxy.AppletController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.model.controllers.services.sync.factory.SyncClientFactory;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCCustomChannelClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

public class RealControllerFactory {

	private static final String LOG_TAG = RealControllerFactory.class.getSimpleName();

	/**
	 * Returns null on every validation failure and on any exception while building, so callers
	 * must handle null.
	 */
	public static DeviceController create(DeviceInstance deviceInstance) {
		if (null == deviceInstance) {
			Logger.e(LOG_TAG, "DeviceInstance is null!");
			return null;
		}

        // getDeviceType() is dereferenced here for logging, before the services check below.
        Logger.v(LOG_TAG, String.format("\n\nCreating new Controller for %s", deviceInstance.getDeviceType().getDeviceName()));

		if (null == deviceInstance.mServices) {
			Logger.e(LOG_TAG, "Services is null!");
			return null;
		}

		// Check against config if necessary
		if (!deviceInstance.isAllowedByConfig()) {
			// A device rejected by config is skipped, not treated as an error, so it is logged at
			// verbose level.
			Logger.v(LOG_TAG, "Device is not allowed: " + deviceInstance.mFriendlyName + ", not creating controller");
			return null;
		}

		ScreenDeviceConfig deviceAppConfig = deviceInstance.getDeviceType().getDeviceConfig();
		if (null == deviceAppConfig) {
			Logger.e(LOG_TAG, "Device app config is null for allowed device: " + deviceInstance.mFriendlyName);
			return null;
		}

		// Find out what kind of DeviceController is desired
		DeviceControllerType controllerType = DeviceTypeToControllerMapper.get(deviceInstance, deviceAppConfig);

		// Now, finally lets map from type to class name
		if (null == controllerType) {
			// A missing or UNKNOWN mapping gets no controller. It is logged through Logger.wtf
			// without a tag or message.
			Logger.wtf();
			return null;
		}
		else if (controllerType.equals(DeviceControllerType.UNKNOWN)) {
			Logger.wtf();
			return null;
		}

		// Try to create the desired controller via reflection.
		try {

			// Now, Let's start constructing
            // DeviceController
			Class realDeviceControllerClass = controllerType.mClientClass;
			// The controller class must declare a constructor taking exactly a DeviceInstance.
			// setAccessible allows non-public ones, and if none exists the exception falls to the
			// catch below.
			Constructor realDeviceControllerConstructor = realDeviceControllerClass.getDeclaredConstructor(DeviceInstance.class);
			realDeviceControllerConstructor.setAccessible(true);
			DeviceController realDeviceController = (DeviceController)(realDeviceControllerConstructor.newInstance(deviceInstance));

			// Save controller type
			realDeviceController.setDeviceControllerType(controllerType);

			// Add extensions if necessary
            // Type:
			Class appConnectionStrategyClass = controllerType.mConnectionExtensionClass;
			// Without a strategy class the bare controller is returned, with no sync client
			// assigned and no metrics wrapper.
			if(null == appConnectionStrategyClass) {
				return realDeviceController;
			}
			// The strategy class must take a single DeviceController. This constructor is reused
			// for the applet layer below.
			Constructor appConnectionStrategyConstructor = appConnectionStrategyClass.getDeclaredConstructor(DeviceController.class);
			appConnectionStrategyConstructor.setAccessible(true);

            Logger.i(LOG_TAG, String.format("Creating DeviceController for DeviceInstance with type = %s", deviceInstance.getDeviceType().mDeviceName));
            Logger.v(LOG_TAG, String.format("Using deviceController = %s and appConnectionStrategy = %s",
                    realDeviceControllerClass.getSimpleName(),
                    appConnectionStrategyClass.getSimpleName()));


			// The sync client is assigned directly to the controller's field before any wrapping,
			// so the extension checks below can inspect it.
			realDeviceController.mSyncVideoClient = SyncClientFactory.create(deviceInstance, controllerType);

			// Determine which extension needs to be added on top of the Sync client
            Logger.d(LOG_TAG, "Dumping sync extensions ...");
            if (realDeviceController.getSyncVideoClient() instanceof BaseSyncClientExtension) {
                ((BaseSyncClientExtension)realDeviceController.getSyncVideoClient()).logExtensionsStack();
            }

			// The type test below must see the underlying client rather than an extension wrapping
			// it, so a BaseSyncClientExtension is unwrapped here.
			BaseSyncClient realDeviceSyncBase = realDeviceController.getSyncVideoClient();
            if (realDeviceSyncBase instanceof BaseSyncClientExtension) {
                realDeviceSyncBase = ((BaseSyncClientExtension)realDeviceSyncBase).getBaseClient();
            }

            DeviceClientExtension appConnectionStrategyExtension = null;

            // The resulting order is controller, then disconnection extension, then strategy.
            // Other sync types get the strategy directly on the controller.
            if (realDeviceSyncBase instanceof DefaultSyncClient
                    || realDeviceSyncBase instanceof GCCustomChannelClient) {

                // Wrap the underlying real device controller in a disconnection extension
                Logger.d(LOG_TAG, "[Adding APP Extension] DISCONNECTION extension for " + deviceInstance.getDeviceType().getDeviceName());
                AppDisconnectionExtension disconnectionExtension = new AppDisconnectionExtension(realDeviceController);

                Logger.d(LOG_TAG, String.format("[Adding APP Extension] %s extension for %s", appConnectionStrategyClass.getSimpleName(), deviceInstance.getDeviceType().getDeviceName()));
                appConnectionStrategyExtension = (DeviceClientExtension) appConnectionStrategyConstructor.newInstance(disconnectionExtension);
            } else {
                Logger.d(LOG_TAG, String.format("[Adding APP Extension] %s extension for %s", appConnectionStrategyClass, deviceInstance.getDeviceType().getDeviceName()));
                appConnectionStrategyExtension = (DeviceClientExtension) appConnectionStrategyConstructor.newInstance(realDeviceController);
            }

            DeviceClientExtension finalExtension;
			// Only receiver-with-applets targets get the extra applet layer. For them, the
			// strategy built above becomes the inner controller of the AppletController.
			if (ConfigHelper.Companion.isTargetAppReceiverWithApplets(deviceInstance.getDeviceType().mConfigName)) {
                // Logging only: it prints RECEIVER_WITH_APPLETS or "VGA!" from the config's target
                // type and does not affect the chain.
                Logger.v(LOG_TAG, ">>> Target APP ID is " + (deviceAppConfig.mTargetAppType.equals(TargetAppType.RECEIVER_WITH_APPLETS) ? "RECEIVER_WITH_APPLETS" : "VGA!"));
                Logger.v(LOG_TAG, "Setting up appletDeviceClient with appConnectionStrategy = " + appConnectionStrategyClass.getSimpleName());

				// Create an APPLET device client on top of the app extension
				DeviceController appletDeviceController = new AppletController(appConnectionStrategyExtension);
				// The applet layer gets its own sync client from a second factory call, which is
				// then tested the same way as the inner one.
				appletDeviceController.mSyncVideoClient = SyncClientFactory.create(deviceInstance, controllerType);

                // Add extensions
                BaseSyncClient appletDeviceSyncBase = appletDeviceController.getSyncVideoClient();
                if (appletDeviceSyncBase instanceof BaseSyncClientExtension) {
                    appletDeviceSyncBase = ((BaseSyncClientExtension)appletDeviceSyncBase).getBaseClient();
                }

                DeviceClientExtension appletConnectionStrategyExtension = null;

                if (appletDeviceSyncBase instanceof DefaultSyncClient
                        || appletDeviceSyncBase instanceof GCCustomChannelClient) {

                    // Configure the VGA with a disconnection extension below the connection strategy
                    Logger.v(LOG_TAG, "[Adding VGA Extension] DISCONNECTION extension for VGA " + deviceInstance.getDeviceType().getDeviceName());

                    AppDisconnectionExtension appletDisconnectionExtension = new AppDisconnectionExtension(appletDeviceController);

                    Logger.v(LOG_TAG, String.format(String.format("[Adding VGA Extension] %s extension for VGA %s", appConnectionStrategyClass.getSimpleName(), deviceInstance.getDeviceType().getDeviceName())));
                    // The same strategy class wraps the applet's disconnection extension, so the
                    // applet layer mirrors the inner chain.
                    appletConnectionStrategyExtension = (DeviceClientExtension) appConnectionStrategyConstructor.newInstance(appletDisconnectionExtension);
                } else {
                    Logger.v(LOG_TAG, String.format(String.format("[Adding VGA Extension] %s extension for VGA %s", appConnectionStrategyClass.getSimpleName(), deviceInstance.getDeviceType().getDeviceName())));

                    appletConnectionStrategyExtension = (DeviceClientExtension) appConnectionStrategyConstructor.newInstance(appletDeviceController);
                }

				((AppConnectionExtension)appConnectionStrategyExtension).setIsVTVExtension(true);

                // Build chain with the VGA strategy extension
                finalExtension = appletConnectionStrategyExtension;
            } else {
                // Otherwise, just build chain with non-VGA strategy extension
                finalExtension = appConnectionStrategyExtension;
			}

			Logger.v(LOG_TAG, "[Adding Device Extension] METRICS extension for " + deviceInstance.getDeviceType().getDeviceName());
            // Metrics is always the outermost layer of the returned chain, whether or not the
            // applet layer was added.
            MetricsExtension metricsExtension = new MetricsExtension(finalExtension);

            return metricsExtension;

		} catch (Exception e) {

            // Any exception ends up here, whether from reflection, a constructor that throws, or a
            // failed cast. The log says "No deviceController constructor found!" whatever the
            // cause.
            Logger.d(LOG_TAG, "No deviceController constructor found! " + e.toString() + " cause = " + e.getLocalizedMessage());
            return null;
        }
	}
}
