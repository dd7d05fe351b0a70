// Sign-in before casting, as a host sets it up through BelsarioOptions: while the host's
// authentication adapter says the user is signed out, the host's onUserAuthCompleted starts no
// cast; once signed in, it goes on to connect the selected TV (EntryPointManagerV2.postAuth).
package tv.belsario.ui.workflows.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioOptions;
import tv.belsario.auth.DefaultAuthzAdapter;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.stubs.tv.DialTv;
import tv.belsario.testing.SdkRig;

@RunWith(RobolectricTestRunner.class)
public class EntryPointManagerV2Test {

    private SdkRig mRig;

    @Before
    public void setUp() throws Exception {
        DialTv tv = new DialTv("127.0.141.21", "Amazon", "AFTMM");
        tv.addApp(SdkRig.TV_APP, "Rig TV app", true);
        mRig = new SdkRig(SdkRig.config(SdkRig.FIRETV_SCREEN_DEVICE), tv);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void castWaitsWhileSignedOutAndGoesOnAfterSignIn() throws Exception {
        AtomicReference<Object> signedInUser = new AtomicReference<>();
        BelsarioOptions options = new BelsarioOptions.Builder()
                .setConfigServiceProxyHost(mRig.cloud.getHost())
                .setAuthenticationAdapter(signedInUser::get)
                .build();
        BelsarioContext context = BelsarioContext.getInstance();
        context.init(mRig.app, SdkRig.APP_ID, new SdkRig.Adapter(), options);
        SdkRig.idleUntil("SDK ACTIVE", context::isSDKActive);
        // Only authentication given: the default authorization stands in
        assertTrue(context.isAuthenticationRequired());
        assertTrue(context.getAuthorizationAdapter() instanceof DefaultAuthzAdapter);

        DeviceInstance tv = mRig.awaitDevices(1).get(0);
        mRig.startTvApp(tv);
        CurrentDeviceModelFactory.getInstance().select(tv);
        Activity host = mRig.startActivity(Activity.class, null);

        context.onUserAuthCompleted(host, true);
        SdkRig.idle();
        assertNull(shadowOf(host).peekNextStartedActivity());
        assertEquals(CurrentDeviceModel.DeviceState.SCREEN_SELECTED, CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());

        signedInUser.set("user-1");
        context.onUserAuthCompleted(host, true);
        mRig.openRemoteActivity(host);
        SdkRig.idleUntil("TV connected", () ->
                CurrentDeviceModel.DeviceState.SCREEN_CONNECTED == CurrentDeviceModelFactory.getInstance().getSelectedDeviceState());
    }
}
