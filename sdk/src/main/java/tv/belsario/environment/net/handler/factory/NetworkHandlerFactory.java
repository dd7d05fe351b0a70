// Holds what the network handling needs before Environment.init (the application context and the
// local-reachability IP provider) and makes the NetworkManager from them.
package tv.belsario.environment.net.handler.factory;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.belsario.environment.net.handler.ILocalReachabilityIPProvider;
import tv.belsario.environment.net.manager.NetworkManager;

public final class NetworkHandlerFactory {

    @Nullable private static Context sApplicationContext;
    @Nullable private static ILocalReachabilityIPProvider sLocalReachabilityIPProvider;

    private NetworkHandlerFactory() {
    }

    public static synchronized void setApplicationContext(@NonNull Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static synchronized void setLocalReachabilityIPProvider(@Nullable ILocalReachabilityIPProvider provider) {
        sLocalReachabilityIPProvider = provider;
    }

    /**
     * A manager on the context set here, else on the given one's application context.
     */
    @NonNull
    public static synchronized NetworkManager createNetworkManager(@NonNull Context context) {
        Context appContext = (null != sApplicationContext) ? sApplicationContext : context.getApplicationContext();
        return new NetworkManager(appContext, sLocalReachabilityIPProvider);
    }
}
