// Stand-in for the CHIP / Matter Java controller's chip.devicecontroller.ChipDeviceControllerException
// (served by no registry here): a failed cluster operation with its CHIP error code.
package chip.devicecontroller;

public class ChipDeviceControllerException extends Exception {

    public long errorCode;
}
