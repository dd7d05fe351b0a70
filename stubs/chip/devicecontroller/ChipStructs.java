// Stand-in for the CHIP / Matter Java controller's chip.devicecontroller.ChipStructs (served by
// no registry here): the value structs of cluster attributes.
package chip.devicecontroller;

public class ChipStructs {

    /**
     * ApplicationBasic "Application" attribute: the app's id on its catalog (e.g. a package name).
     */
    public static class ApplicationBasicClusterApplicationStruct {

        public String applicationID;
    }
}
