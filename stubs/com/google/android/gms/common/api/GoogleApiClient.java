// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: the
// connection to Play services a Cast session runs over, built with GoogleApiClient.Builder for one
// Api and its options. connect() opens it on a thread of its own, as the Api says, and tells the
// connection callbacks (the builder's and those registered later), or the failed listener, on the
// main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens the connection through its Api on a new thread, then reports on the main thread: success
 * to every registered callback, or failure to the listener. The builder ignores its context.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {

        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    private final Api<Object> mApi;
    private final Object mOptions;
    private final List<ConnectionCallbacks> mConnectionCallbacks = new CopyOnWriteArrayList<>();
    private final OnConnectionFailedListener mOnConnectionFailedListener;
    private volatile boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mApi = builder.mApi;
        mOptions = builder.mOptions;
        if (null != builder.mConnectionCallbacks) {
            mConnectionCallbacks.add(builder.mConnectionCallbacks);
        }
        mOnConnectionFailedListener = builder.mOnConnectionFailedListener;
    }

    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mApi.connect(GoogleApiClient.this, mOptions);
                    mConnected = true;
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                                callbacks.onConnected(null);
                            }
                        }
                    });
                } catch (final IOException e) {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mOnConnectionFailedListener) {
                                mOnConnectionFailedListener.onConnectionFailed(new ConnectionResult(e.toString()));
                            }
                        }
                    });
                }
            }
        }, "GoogleApiClient").start();
    }

    public void disconnect() {
        mConnected = false;
        mApi.disconnect(this);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mConnectionCallbacks.add(callbacks);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mConnectionCallbacks.remove(callbacks);
    }

    /**
     * The Api lost the connection (the device went away).
     */
    void onConnectionLost() {
        if (!mConnected) {
            return;
        }
        mConnected = false;
        onMainThread(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                    callbacks.onConnectionSuspended(ConnectionCallbacks.CAUSE_NETWORK_LOST);
                }
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {

        private Api<Object> mApi;
        private Object mOptions;
        private ConnectionCallbacks mConnectionCallbacks;
        private OnConnectionFailedListener mOnConnectionFailedListener;

        public Builder(Context context) {
        }

        @SuppressWarnings("unchecked")
        public <O> Builder addApi(Api<O> api, O options) {
            // Replaces any Api added before, unlike Play services, whose builder can hold several
            // APIs.
            mApi = (Api<Object>) api;
            mOptions = options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // Replaces the callbacks added before, where Play services keeps each one added.
            mConnectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mOnConnectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
