/*
 * Builds the controller chain for a device, or returns null when it cannot. create first checks
 * the instance, its services, whether the config allows it and its active screen config. It then
 * maps the device to a DeviceControllerType, whose classes are built by reflection. The real
 * controller is wrapped in the type's connection strategy, with an AppDisconnectionExtension
 * between them when the underlying sync client is a DefaultSyncClient or GCCustomChannelClient.
 * Receiver-with-applets targets repeat this around an AppletController. The result is then wrapped
 * in DeeplinkExtension, MetricsExtension and, for WebSocketMetricsSubscriber controllers,
 * WebSocketMetricsExtension, each taking the previous layer.
 */
package tv.belsario.model.controllers.devices.factory;

import java.lang.reflect.Constructor;

import tv.belsario.config.api.ConfigHelper;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.config.api.TargetAppType;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.base.WebSocketMetricsSubscriber;
import tv.belsario.model.controllers.devices.extensions.DeviceClientExtension;
import tv.belsario.model.controllers.devices.extensions.connection.AppConnectionExtension;
import tv.belsario.model.controllers.devices.extensions.deeplink.DeeplinkExtension;
import tv.belsario.model.controllers.devices.extensions.disconnection.AppDisconnectionExtension;
import tv.belsario.model.controllers.devices.extensions.metrics.MetricsExtension;
import tv.belsario.model.controllers.devices.extensions.metrics.WebSocketMetricsExtension;
import tv.belsario.model.controllers.devices.proxy.AppletController;
import tv.belsario.model.controllers.services.sync.base.BaseSyncClient;
import tv.belsario.model.controllers.services.sync.extensions.BaseSyncClientExtension;
import tv.belsario.model.controllers.services.sync.factory.SyncClientFactory;
import tv.belsario.model.controllers.services.sync.implementations.DefaultSyncClient;
import tv.belsario.model.controllers.services.sync.implementations.googlecast.GCCustomChannelClient;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Logger;

public class RealControllerFactory {

	private static final String LOG_TAG = RealControllerFactory.class
	        .getSimpleName();

	// Create a device controller for the device instance, wrapped in its extensions
	public static DeviceController create(DeviceInstance deviceInstance) {

		// Each rejection below logs and returns null instead of throwing, so callers must
		// null-check the result.
		if (null == deviceInstance) {
			Logger.e(LOG_TAG, "DeviceInstance is null!");
			return null;
		}

		Logger.v(LOG_TAG, String.format("\n\nCreating new Controller for %s",
		        deviceInstance.getDeviceType().getDeviceName()));

		if (null == deviceInstance.mServices) {
			Logger.e(LOG_TAG, "Services is null!");
			return null;
		}

		// Check if device is allowed, if not do not create controller
		if (!deviceInstance.isAllowedByConfig()) {
			Logger.v(LOG_TAG, "Device is not allowed: " + deviceInstance.mFriendlyName + ", not creating controller");
			return null;
		}

		// An allowed device still needs an active screen config, because the controller type is
		// chosen from the instance and the config together.
		ScreenDeviceConfig deviceAppConfig = deviceInstance.getActiveScreenDeviceConfig();
		if (null == deviceAppConfig) {
			Logger.e(LOG_TAG, "Device app config is null for allowed device: " + deviceInstance.mFriendlyName);
			return null;
		}
		
		DeviceControllerType controllerType = DeviceTypeToControllerMapper
		        .get(deviceInstance, deviceAppConfig);

		// A missing mapping and UNKNOWN both end creation. No fallback controller is built.
		if (null == controllerType) {
			Logger.wtf();
			return null;
		}

		if (controllerType.equals(DeviceControllerType.UNKNOWN)) {
			Logger.wtf();
			return null;
		}

		try {

			// Each class must declare a constructor with exactly the parameter type requested:
			// DeviceInstance for the controller and DeviceController for the strategy. A missing
			// constructor throws NoSuchMethodException, which the final catch turns into null.
			Class realDeviceControllerClass = controllerType.mClientClass;

			Constructor realDeviceControllerConstructor = realDeviceControllerClass
			        .getDeclaredConstructor(DeviceInstance.class);
			// setAccessible lets a non-public constructor be used.
			realDeviceControllerConstructor.setAccessible(true);

			DeviceController realDeviceController = (DeviceController) realDeviceControllerConstructor
			        .newInstance(deviceInstance);

			// Set the controller type
			realDeviceController.setDeviceControllerType(controllerType);

			Class appConnectionStrategyClass = controllerType.mConnectionExtensionClass;

			/**
			 * Check to see if we have an app connection strategy for the
			 * device; without one the plain device controller is returned
			 */
			if (null == appConnectionStrategyClass) {
				// Returning here skips the sync client, deeplink and metrics layers, so the bare
				// controller gets no mSyncVideoClient from this method.
				return realDeviceController;
			}

			Constructor appConnectionStrategyConstructor = appConnectionStrategyClass
			        .getDeclaredConstructor(DeviceController.class);
			appConnectionStrategyConstructor.setAccessible(true);

			Logger.i(
					LOG_TAG,
					String.format(
							"Creating DeviceController for DeviceInstance with type = %s",
							deviceInstance.getDeviceType().mDeviceName));

			Logger.v(
					LOG_TAG,
					String.format(
							"Using deviceController = %s and appConnectionStrategy = %s",
							realDeviceControllerClass.getSimpleName(),
							appConnectionStrategyClass.getSimpleName()));

			// Create the sync video client for the base controller
			realDeviceController.mSyncVideoClient = SyncClientFactory.create(deviceInstance, controllerType);

			// Dump all the syncVideo plumbed extensions for debugging
			Logger.d(LOG_TAG, "Dumping sync extensions ...");
			// This is logging only. The stack is printed only when the sync client is an
			// extension.
			if (realDeviceController.getSyncVideoClient() instanceof BaseSyncClientExtension) {
				((BaseSyncClientExtension) realDeviceController.getSyncVideoClient()).logExtensionsStack();
			}

			// Unwrap sync client extensions to get the underlying sync client
			BaseSyncClient realDeviceSyncBase = realDeviceController.getSyncVideoClient();
			// getBaseClient is called once, so only one wrapper is removed. The test below sees
			// the base client only when exactly one extension wraps it.
			if (realDeviceSyncBase instanceof BaseSyncClientExtension) {
				realDeviceSyncBase = ((BaseSyncClientExtension) realDeviceSyncBase).getBaseClient();
			}

			// Apply connection/disconnection extensions based on base sync client
			DeviceClientExtension appConnectionStrategyExtension;

			// For example, a DefaultSyncClient base gives
			// strategy(AppDisconnectionExtension(controller)). Any other base gives
			// strategy(controller), with no disconnection layer.
			if (realDeviceSyncBase instanceof DefaultSyncClient || realDeviceSyncBase instanceof GCCustomChannelClient) {

				Logger.d(LOG_TAG, "[Adding APP Extension] DISCONNECTION extension for " + deviceInstance.getDeviceType().getDeviceName());
				AppDisconnectionExtension disconnectionExtension
						= new AppDisconnectionExtension(realDeviceController);

				Logger.d(
						LOG_TAG,
						String.format(
								"[Adding APP Extension] %s extension for %s",
								appConnectionStrategyClass.getSimpleName(), deviceInstance
										.getDeviceType().getDeviceName()));

				// Connect deviceController to default sync base with disconnection extension
				appConnectionStrategyExtension = (DeviceClientExtension) appConnectionStrategyConstructor
						.newInstance(disconnectionExtension);
			} else {

				Logger.d(
						LOG_TAG,
						String.format(
								"[Adding APP Extension] %s extension for %s",
								appConnectionStrategyClass, deviceInstance
										.getDeviceType().getDeviceName()));

				// Connect deviceController to underlying sync base with app connection extension
				appConnectionStrategyExtension = (DeviceClientExtension) appConnectionStrategyConstructor
						.newInstance(realDeviceController);
			}

            /**
             * Apply applet extensions if the target app type is receiver w/ applets
             */
			DeviceClientExtension finalExtension;
			// The applet branch is chosen from the device type's config name. The log line just
			// below reads the target app type from the active screen config instead.
			if (ConfigHelper.Companion.isTargetAppReceiverWithApplets(deviceInstance.getDeviceType().mConfigName)) {

				Logger.v(LOG_TAG,
								">>> Target APP ID is " +
										(deviceAppConfig.mTargetAppType.equals(TargetAppType.RECEIVER_WITH_APPLETS) ? "RECEIVER_WITH_APPLETS" : "VGA!"));

				Logger.v(
						LOG_TAG,
						"Setting up appletDeviceClient with appConnectionStrategy = "
								+ appConnectionStrategyClass
								.getSimpleName());

				/**
				 * Pass in the app client strategy as though it was just a plain
				 * device controller
				 */
				DeviceController appletDeviceController = new AppletController(
						appConnectionStrategyExtension);

				// Create the sync video client for the applet controller
				appletDeviceController.mSyncVideoClient = SyncClientFactory.create(deviceInstance, controllerType);

				// The AppletController gets its own sync client from the same factory call, and
				// that client is unwrapped and tested the same way as the real controller's.
				BaseSyncClient appletDeviceSyncBase = appletDeviceController.getSyncVideoClient();
				if (appletDeviceSyncBase instanceof BaseSyncClientExtension) {
					appletDeviceSyncBase = ((BaseSyncClientExtension) appletDeviceSyncBase).getBaseClient();
				}

				// The cast to AppConnectionExtension, made before the branch ends, applies to the
				// inner strategy wrapped by AppletController. A strategy of any other type throws
				// ClassCastException there, and the result is null.
				DeviceClientExtension appletConnectionStrategyExtension;

				// The same strategy constructor builds a second instance here, so this branch
				// holds two strategy objects: the inner one inside AppletController and the outer
				// one that is passed on.
				if (appletDeviceSyncBase instanceof DefaultSyncClient || appletDeviceSyncBase instanceof GCCustomChannelClient) {

					Logger.v(LOG_TAG, "[Adding VGA Extension] DISCONNECTION extension for VGA " + deviceInstance.getDeviceType().getDeviceName());
					AppDisconnectionExtension disconnectionExtension
							= new AppDisconnectionExtension(appletDeviceController);

					Logger.v(
							LOG_TAG,
							String.format(String.format(
									"[Adding VGA Extension] %s extension for VGA %s",
									appConnectionStrategyClass.getSimpleName(), deviceInstance
											.getDeviceType().getDeviceName())));

					// Connect deviceController to default sync base with disconnection extension
					appletConnectionStrategyExtension = (DeviceClientExtension) appConnectionStrategyConstructor
							.newInstance(disconnectionExtension);
				} else {

					Logger.v(
							LOG_TAG,
							String.format(String.format(
									"[Adding VGA Extension] %s extension for VGA %s",
									appConnectionStrategyClass.getSimpleName(), deviceInstance
											.getDeviceType().getDeviceName())));

					/**
					 * Connect deviceController to underlying sync base with app
					 * connection extension
					 */
					appletConnectionStrategyExtension = (DeviceClientExtension) appConnectionStrategyConstructor
							.newInstance(appletDeviceController);
				}

				/**
				 * Mark the app connection extension as a VTV extension
				 */
				((AppConnectionExtension) appConnectionStrategyExtension).setIsVTVExtension(true);

				// Pass out the last extension
				finalExtension = appletConnectionStrategyExtension;
			} else {
				// Pass out the last extension
				finalExtension = appConnectionStrategyExtension;
			}

			Logger.v(
					LOG_TAG,
					"[Adding Device Extension] DEEPLINK extension for "
							+ deviceInstance.getDeviceType().getDeviceName());
			// The deeplink layer wraps whichever strategy was built last, which is the applet one
			// when the applet branch ran.
			finalExtension = new DeeplinkExtension(finalExtension);

			Logger.v(
					LOG_TAG,
					"[Adding Device Extension] METRICS extension for "
							+ deviceInstance.getDeviceType().getDeviceName());
			DeviceClientExtension extendedDeviceClient = new MetricsExtension(
			        finalExtension);

			// When the real controller subscribes to metrics, the outermost WebSocket layer
			// receives both the chain so far and that controller directly.
			if (realDeviceController instanceof WebSocketMetricsSubscriber) {
				// Add in the WebSocket Metrics and Logging extension
				extendedDeviceClient = new WebSocketMetricsExtension(
				        extendedDeviceClient,
				        realDeviceController);
			}

			return extendedDeviceClient;

		} catch (Exception deviceControllerConstructorNotFound) {

			// Any exception inside the try, whether from reflection, casting or the factory calls,
			// is logged at debug level and ends in the null return below.
			Logger.d(
					LOG_TAG,
					"No deviceController constructor found! "
							+ deviceControllerConstructorNotFound.toString()
							+ " cause = "
							+ deviceControllerConstructorNotFound.getLocalizedMessage());

		}

		return null;
	}
}
