// Stand-in for the Matter casting client's com.matter.casting.core.CastingPlayer (served by no
// registry here): a Matter casting video player on the LAN and its endpoints.
package com.matter.casting.core;

import java.util.List;

public interface CastingPlayer {

    boolean isConnected();

    List<Endpoint> getEndpoints();

    /**
     * Forgets the fabric shared with the player, so the next connection commissions afresh.
     */
    void removeFabric();
}
