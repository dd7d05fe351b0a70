// Stand-in for Amazon WhisperPlay's com.amazon.whisperplay.install.InstallDiscoveryController
// (served by no registry here): discovers the RemoteInstallServices of Fire TVs on the LAN. The
// stand-in has no WhisperPlay transport, so discovery finds nothing and reports
// discoveryFailure() to the listener, on the main thread.
package com.amazon.whisperplay.install;

import android.content.Context;
import android.os.Handler;

public class InstallDiscoveryController {

    public interface IInstallDiscoveryListener {

        void installServiceDiscovered(RemoteInstallService remoteInstallService);

        void installServiceLost(RemoteInstallService remoteInstallService);

        void discoveryFailure();
    }

    private final Context mContext;

    public InstallDiscoveryController(Context context) {
        mContext = context;
    }

    public void start(final IInstallDiscoveryListener listener) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.discoveryFailure();
            }
        });
    }
}
