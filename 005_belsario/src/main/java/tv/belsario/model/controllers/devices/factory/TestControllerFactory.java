/*
 * Builds a TestAppController for a device instance and tags it with the controller type chosen by
 * the mapper, without adding any extensions.
 */
package tv.belsario.model.controllers.devices.factory;

import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.base.DeviceControllerType;
import tv.belsario.model.controllers.devices.implementations.TestAppController;
import tv.belsario.model.types.devices.DeviceInstance;

public class TestControllerFactory
{
    
    // Create a test controller with the controller type mapped for the device
    public static DeviceController create(DeviceInstance deviceInstance)
    {
        
        TestAppController testAppController = new TestAppController(deviceInstance);
        
        DeviceControllerType controllerType;
        
        ScreenDeviceConfig deviceAppConfig = deviceInstance.getActiveScreenDeviceConfig();
        
        if (null != deviceAppConfig)
        {
            controllerType = DeviceTypeToControllerMapper.get(deviceInstance, deviceAppConfig);
        }
        else
        {
            // Without an active screen config the single-argument mapper is used, so, unlike the
            // real factory, a missing config does not stop creation.
            controllerType = DeviceTypeToControllerMapper.get(deviceInstance);
        }
        
        // The mapped type is set even when the mapper returns null or UNKNOWN, because nothing
        // here checks it.
        testAppController.setDeviceControllerType(controllerType);
        
        return testAppController;
    }
}
