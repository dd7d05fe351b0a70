// Stand-in for the Matter casting client's com.matter.casting.core.Endpoint (served by no
// registry here): one endpoint of a CastingPlayer (e.g. a content app) and its clusters.
package com.matter.casting.core;

public interface Endpoint {

    int getId();

    int getVendorId();

    /**
     * The endpoint's cluster of the given class, or null when it has none.
     */
    <T> T getCluster(Class<T> clusterClass);
}
