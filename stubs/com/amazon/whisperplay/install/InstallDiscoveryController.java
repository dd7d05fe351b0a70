// Stand-in for Amazon WhisperPlay's com.amazon.whisperplay.install.InstallDiscoveryController
// (served by no registry here): discovers the RemoteInstallServices of Fire TVs on the LAN. The
// stand-in has no WhisperPlay transport, so discovery finds nothing and reports
// discoveryFailure() to the listener, on the main thread, unless stop() comes first.
package com.amazon.whisperplay.install;

import android.content.Context;
import android.os.Handler;

public class InstallDiscoveryController {

    public interface IInstallDiscoveryListener {

        void installServiceDiscovered(RemoteInstallService remoteInstallService);

        void installServiceLost(RemoteInstallService remoteInstallService);

        void discoveryFailure();
    }

    private final Handler mHandler;
    private Runnable mFailure;

    public InstallDiscoveryController(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void start(final IInstallDiscoveryListener listener) {
        mFailure = new Runnable() {
            @Override
            public void run() {
                listener.discoveryFailure();
            }
        };
        mHandler.post(mFailure);
    }

    public void stop() {
        mHandler.removeCallbacks(mFailure);
    }
}
