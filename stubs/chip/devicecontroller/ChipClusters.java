// Stand-in for the CHIP / Matter Java controller's chip.devicecontroller.ChipClusters (served by
// no registry here): the cluster clients an Endpoint hands out. The ApplicationBasic attribute
// reads are abstract; a connected player supplies them.
package chip.devicecontroller;

public class ChipClusters {

    public interface IntegerAttributeCallback {

        void onSuccess(int value);

        void onError(Exception error);
    }

    /**
     * Matter ApplicationBasic cluster: which app an endpoint is and whether it is running.
     */
    public abstract static class ApplicationBasicCluster {

        public interface ApplicationAttributeCallback {

            void onSuccess(ChipStructs.ApplicationBasicClusterApplicationStruct value);

            void onError(Exception error);
        }

        public abstract void readApplicationAttribute(ApplicationAttributeCallback callback);

        /**
         * Reports the app status: 0 stopped, 1 active and focused, 2 active and hidden, 3 active and
         * visible without focus.
         */
        public abstract void readStatusAttribute(IntegerAttributeCallback callback);
    }
}
