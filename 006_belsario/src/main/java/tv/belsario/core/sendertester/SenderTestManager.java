/*
 * Connects a sender-test client to sync and answers the messages it receives. A get-video-info
 * request runs a SenderTestVideoInfo lookup for the requested GUID and sends back either the
 * result or the error. A hello message gets a "rsp" hello reply. start attaches the receiver
 * before launching the connection, and stop detaches it before disconnecting; connection events
 * are only logged.
 */
package tv.belsario.core.sendertester;

import androidx.annotation.NonNull;

import tv.belsario.core.VideoInfo;
import tv.belsario.model.controllers.devices.base.IAppConnectionController;
import tv.belsario.model.controllers.devices.implementations.SenderTestClient;
import tv.belsario.model.controllers.services.sync.implementations.sendertester.SenderTestSyncClient;
import tv.belsario.sync.channel.base.SyncMessageEmitter;
import tv.belsario.sync.message.HelloMessage;
import tv.belsario.sync.message.SenderTestGetVideoInfoMessage;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SenderTestManager {

	private static final String LOG_TAG = "SenderTestManager";

	@NonNull
	private final SenderTestClient mSenderTestClient;
	@NonNull
	private SenderTestVideoInfo mSenderTestVideoInfo;

	public SenderTestManager() {
		mSenderTestClient = new SenderTestClient();
	}

	public void start() {

		Logger.i(LOG_TAG, "Sender Test Manager started");

		// The receiver is attached before launchAndConnect runs, and only when a sync client
		// already exists; nothing here attaches it later.
		if (null != mSenderTestClient.mSyncVideoClient) {
			mSenderTestClient.mSyncVideoClient.addReceiver(mSyncMessageReceiver);
		}

		// The callbacks only log, so a failed or dropped connection is not retried here.
		mSenderTestClient.launchAndConnect(null, false, new IAppConnectionController.IAppConnectionCallback() {
			@Override
			public void onProgressUpdate(int step, String message, int totalSteps) {

			}

			@Override
			public void onConnectionSuccess() {
				Logger.i(LOG_TAG, "Connected to sender test client on channel: " + mSenderTestClient.getSyncChannelConfig().getChannelId());
			}

			@Override
			public void onConnectionFailure(BelsarioError error) {
				Logger.i(LOG_TAG, "Connecting to sender test client failed. Error: " + error.getError());
			}

			@Override
			public void onDisconnection(BelsarioError error) {
				Logger.i(LOG_TAG, "Disconnected from sender test client. Error: " + error.getError());
			}
		});

	}

	public void stop() {

		Logger.i(LOG_TAG, "Sender Test Manager stopped");

		if (null != mSenderTestClient.mSyncVideoClient) {
			mSenderTestClient.mSyncVideoClient.removeReceiver(mSyncMessageReceiver);
		}

		mSenderTestClient.disconnectFromSync();
	}

	/**
	 * Any message other than the two handled types is logged and ignored; null fails both
	 * instanceof checks.
	 */
	private SyncMessageEmitter.SyncMessageReceiver mSyncMessageReceiver = new SyncMessageEmitter.SyncMessageReceiver() {
		@Override
		public void onReceive(SyncMessage message) {

			Logger.v(LOG_TAG, "onReceive : sender test client received message = " + ((null != message) ? message.toString() : "null"));

			if (message instanceof SenderTestGetVideoInfoMessage) {
				executeGetVideoInfoTest((SenderTestGetVideoInfoMessage) message);
				return;
			}

			if (message instanceof HelloMessage) {
				if (null != mSenderTestClient.mSyncVideoClient) {
					mSenderTestClient.mSyncVideoClient.hello("rsp");
				}
				return;
			}
		}
	};

	/**
	 * Each request replaces mSenderTestVideoInfo with a new lookup, so the field holds only the
	 * latest one. The reply carries the GUID from the request together with either the VideoInfo
	 * or the error, with the other argument null. Nothing is sent if there is no sync client when
	 * the result arrives.
	 */
	private void executeGetVideoInfoTest(SenderTestGetVideoInfoMessage message) {

		final String guid = message.getParam();

		mSenderTestVideoInfo = new SenderTestVideoInfo(guid);
		mSenderTestVideoInfo.execute(new ICommandCallback<VideoInfo>() {

			@Override
			public void onSuccess(VideoInfo vInfo) {
				if (null != mSenderTestClient.mSyncVideoClient) {
					((SenderTestSyncClient) mSenderTestClient.mSyncVideoClient).sendGetVideoInfo(guid, vInfo, null);
				}
			}

			@Override
			public void onFailure(BelsarioError error) {
				if (null != mSenderTestClient.mSyncVideoClient) {
					((SenderTestSyncClient) mSenderTestClient.mSyncVideoClient).sendGetVideoInfo(guid, null, error);
				}
			}
		});
	}
}
