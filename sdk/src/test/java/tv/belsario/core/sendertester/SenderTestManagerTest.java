// The sender tester: when the cloud config turns test mode on, the SDK joins the tester's sync
// channel ("sender_test:<phone id>") and answers its video-info requests through the host's
// ISmartPlayAdapter; a GUID the host does not know gets the failing step's error.
package tv.belsario.core.sendertester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.annotation.NonNull;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.testing.SdkRig;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/**
 * Each run starts the SDK with test mode on, joins the sender-test channel on the relay as the
 * tester, and reads the phone's replies from mReplies.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderTestManagerTest {

    /**
     * testMode true is what makes the SDK join the tester channel; screenDevices is left empty.
     */
    private static final String TEST_MODE_CONFIG =
            "{\"data\": {\"items\": [{\"sdkMode\": \"ACTIVE\", \"testMode\": true, \"screenDevices\": {}}]}}";

    private SdkRig mRig;
    private WebSocketClient mTester;
    /**
     * The websocket thread appends replies while the test thread scans them, hence a copy-on-write
     * list.
     */
    private final List<JSONObject> mReplies = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        // mTester is still null if the test failed before joining the channel.
        if (null != mTester) {
            mTester.closeBlocking();
        }
        mRig.close();
    }

    @Test
    public void testerGetsTheVideoInfoOfAGuidAndTheFailingStepForAnUnknownOne() throws Exception {
        mRig = new SdkRig(TEST_MODE_CONFIG);
        AtomicBoolean fetched = new AtomicBoolean();
        BelsarioContext.getInstance().addConfigFetchListener(new ICommandCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // onFailure does nothing, so a failed fetch leaves fetched false and the wait
                // below never ends.
                fetched.set(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
            }
        });
        // GUIDs that begin with "missing" fail with NOT_FOUND; every other GUID goes to the rig's
        // default adapter, which titles a video "Video " plus its GUID.
        mRig.init(SdkRig.APP_ID, new SdkRig.Adapter() {
            @Override
            public void getVideoInfoByGUID(@NonNull String guid, @NonNull ICommandCallback<Object> callback) {
                if (guid.startsWith("missing")) {
                    callback.onFailure(BelsarioError.newError("NOT_FOUND", ""));
                } else {
                    super.getVideoInfoByGUID(guid, callback);
                }
            }
        });
        SdkRig.idleUntil("config fetched", fetched::get);
        // The channel is joined only after the config has been fetched.
        joinTesterChannel();

        JSONObject reply = request("video-7");
        assertEquals("Video video-7", reply.getJSONObject("videoInfo").getJSONObject("metadata").getString("title"));
        assertFalse(reply.has("error"));

        reply = request("missing-1");
        assertFalse(reply.has("videoInfo"));
        JSONObject error = reply.getJSONObject("error");
        // The reported code is the name of the step that failed, getVideoInfoByGUID, not the
        // adapter's NOT_FOUND, and the message quotes the GUID.
        assertEquals("getVideoInfoByGUID", error.getString("code"));
        assertEquals("Failed to fetch video info for guid: missing-1", error.getString("message"));
    }

    /** Joins as the tester and waits for the phone to answer a hello on the channel. */
    private void joinTesterChannel() throws Exception {
        // The channel name is built from the device id that ConfigManager holds and is URL-encoded
        // before it is appended to the relay URL.
        String channel = "sender_test:" + ConfigManager.getInstance().getDeviceID();
        mTester = new WebSocketClient(URI.create(mRig.relay.getURL() + "/" + URLEncoder.encode(channel, StandardCharsets.UTF_8.name()))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                try {
                    mReplies.add(new JSONObject(message));
                } catch (JSONException e) {
                    // A reply that is not JSON fails on the websocket thread rather than being
                    // dropped.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        mTester.connectBlocking();
        // The hello is sent again on each check, because the phone may not be listening when the
        // first one goes out; a reply of type "hello" shows that it is.
        SdkRig.idleUntil("phone answers the tester's hello", () -> {
            send("hello", new JSONObject());
            return mReplies.stream().anyMatch(m -> "hello".equals(m.optString("type")));
        });
    }

    private JSONObject request(String guid) throws JSONException {
        send("senderTestGetVideoInfo", new JSONObject().put("param", guid));
        // Replies are matched by GUID, so an answer for another request is never taken for this
        // one.
        SdkRig.idleUntil("video info of " + guid, () -> null != reply(guid));
        return reply(guid).getJSONObject("params");
    }

    private JSONObject reply(String guid) {
        // A message counts only if its type is "senderTestVideoInfo" and its params carry this
        // GUID.
        for (JSONObject message : mReplies) {
            JSONObject params = message.optJSONObject("params");
            if ("senderTestVideoInfo".equals(message.optString("type")) && null != params && guid.equals(params.optString("guid"))) {
                return message;
            }
        }
        return null;
    }

    private void send(String type, JSONObject params) {
        try {
            // Every message sent has the envelope the phone reads: a type, a header and params.
            mTester.send(new JSONObject().put("type", type)
                    .put("header", new JSONObject().put("ss", "receiver").put("senderID", "sender-tester"))
                    .put("params", params).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
