// The SDK's view of the phone's network environment: the current NetworkInfo, the network
// manager, and callbacks told of each network change. Before init it reads as not connected.
package tv.belsario.environment;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.environment.net.handler.factory.NetworkHandlerFactory;
import tv.belsario.environment.net.info.NetworkInfo;
import tv.belsario.environment.net.manager.INetworkManager;
import tv.belsario.environment.net.manager.NetworkManager;

public final class Environment {

    @NonNull private static NetworkManager sNetworkManager = new NetworkManager(null, null);
    private static final List<INetworkManager.NetworkChangeCallback> sCallbacks = new CopyOnWriteArrayList<>();

    private Environment() {
    }

    /**
     * Starts watching the network with a manager from NetworkHandlerFactory (set it up first). A
     * second call replaces the manager; added callbacks stay.
     */
    public static void init(@NonNull Context context) {
        NetworkManager manager = NetworkHandlerFactory.createNetworkManager(context);
        manager.addNetworkChangeCallback(new INetworkManager.NetworkChangeCallback() {
            @Override
            public void onNetworkInfoChange(@NonNull NetworkInfo networkInfo) {
                for (INetworkManager.NetworkChangeCallback callback : sCallbacks) {
                    callback.onNetworkInfoChange(networkInfo);
                }
            }
        });
        synchronized (Environment.class) {
            sNetworkManager.stop();
            sNetworkManager = manager;
        }
        manager.start();
    }

    @NonNull
    public static synchronized INetworkManager getNetworkManager() {
        return sNetworkManager;
    }

    @NonNull
    public static NetworkInfo getNetworkInfo() {
        NetworkManager manager;
        synchronized (Environment.class) {
            manager = sNetworkManager;
        }
        return manager.getNetworkInfo();
    }

    public static boolean isConnectedToLocalNetwork() {
        return getNetworkInfo().isConnectedToLocalNetwork();
    }

    /**
     * Told, on the main thread, of each change of the network.
     */
    public static void addNetworkChangeCallback(@NonNull INetworkManager.NetworkChangeCallback callback) {
        if (!sCallbacks.contains(callback)) {
            sCallbacks.add(callback);
        }
    }
}
