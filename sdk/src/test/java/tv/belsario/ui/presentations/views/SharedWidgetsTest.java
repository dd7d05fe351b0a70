// The shared widgets as the SDK's cards and views inflate them: from the card layouts, with the
// attributes those layouts, the SDK's theme and a host's layout give them.
package tv.belsario.ui.presentations.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import tv.belsario.R;
import tv.belsario.api.RemoteActivity;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sync.message.SyncMessage;
import tv.belsario.sync.message.VideoStatusMessage;
import tv.belsario.testing.SdkRig;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.presentations.cards.implementations.guidedAppInstall.GuidedAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.manualAppInstall.ManualAppInstallCardContract;
import tv.belsario.ui.presentations.cards.implementations.player.PlayerCardContract;

@RunWith(RobolectricTestRunner.class)
public class SharedWidgetsTest {

    private SdkRig mRig;
    private Activity mHost;

    @Before
    public void setUp() throws Exception {
        // The config has no screen device entries and the rig gets no TVs, so the cards here are
        // shown directly through the stack manager.
        mRig = new SdkRig(SdkRig.config());
        mRig.initAndAwaitActive();
        mHost = mRig.startActivity(Activity.class, null);
        // The stack manager gets the host activity before any card is shown, and the remote
        // activity is opened from that same host.
        BelsarioUi.getStackManager().setActivity(mHost);
    }

    @After
    public void tearDown() throws Exception {
        mRig.close();
    }

    @Test
    public void sharedWidgetsInflateWithTheirStyledAttributes() {
        // A full-screen card: text, button, image and television widgets, styled by its layout
        // and the SDK's theme.
        BelsarioUi.getStackManager().showManualAppInstallCard(new ManualController());
        // The card is shown first and the remote activity opened after. The idle call then lets
        // the card inflate before any view lookup.
        RemoteActivity remote = mRig.openRemoteActivity(mHost);
        SdkRig.idle();

        BelsarioTextView header = remote.findViewById(R.id.vzb_manualAppInstall_headerTextView);
        // The header's text color must equal vzb_text_primary as resolved through the host's
        // context.
        assertEquals(color(R.color.vzb_text_primary), header.getCurrentTextColor());
        assertTrue(remote.findViewById(R.id.vzb_manualAppInstall_button) instanceof BelsarioButton);
        assertTrue(remote.findViewById(R.id.vzb_manualAppInstall_deviceThumbnail) instanceof BelsarioImageView);
        // The television shows the app store with the app icon the theme names (vzb_appIcon).
        StyleableBelsarioTelevisionView television = remote.findViewById(R.id.vzb_manualAppInstall_televisionView);
        assertEquals(View.VISIBLE, television.findViewById(R.id.vzb_televisionView_appStoreOverlayContainer).getVisibility());
        BelsarioImageView appStoreIcon = television.findViewById(R.id.vzb_televisionView_appStoreIcon);
        assertNotNull(appStoreIcon.getDrawable());
        BelsarioAnimatedIconView statusIcon = television.findViewById(R.id.vzb_televisionView_belsarioIcon);
        assertNotNull(statusIcon.getDrawable());
        // The status icon's tint list must default to vzb_animated_icon_default.
        assertEquals(color(R.color.vzb_animated_icon_default),
                ImageViewCompat.getImageTintList(statusIcon).getDefaultColor());

        // An overlay card: its content on a bottom sheet over a dimmer.
        Fragment card = (Fragment) BelsarioUi.getStackManager().showGuidedAppInstallCard(new GuidedController());
        SdkRig.idle();
        View sheet = card.requireView();
        DimmerLayer dimmer = sheet.findViewById(R.id.vzb_bottom_sheet_dimmer_layer);
        // The dimmer's background must be a ColorDrawable of vzb_dimmer, and its alphaMax must be
        // exactly 1, since the tolerance is 0.
        assertEquals(color(R.color.vzb_dimmer), ((ColorDrawable) dimmer.getBackground()).getColor());
        assertEquals(1f, dimmer.getAlphaMax(), 0f);
        BlurLayer blur = sheet.findViewById(R.id.vzb_bottom_sheet_content_blur_layer);
        assertEquals(color(R.color.vzb_card_background), ((ColorDrawable) blur.getBackground()).getColor());
        DraggableIdentificationView handle = sheet.findViewById(R.id.vzb_bottom_sheet_draggable_indicator);
        // A nonzero measured height shows the drag handle was laid out during the idle pass above.
        assertTrue(handle.getMeasuredHeight() > 0);
        // The bundled remote picture loads at once, so the loading spinner is gone.
        assertEquals(View.GONE, sheet.findViewById(R.id.vzb_guided_app_install_spinner).getVisibility());
        BelsarioImageView remoteImage = sheet.findViewById(R.id.vzb_guided_app_install_remote_image_view);
        assertNotNull(remoteImage.getDrawable());
        ActionControlsView actions = sheet.findViewById(R.id.vzb_guided_app_install_action_controls_view);
        // The confirm button's layout width is MATCH_PARENT, so it spans the action controls.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, actions.getConfirmActionButton().getLayoutParams().width);

        // The SDK's views with the styled attributes a host's layout would give them.
        AttributeSet televisionAttrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.vzb_televisionColor, "#FF0000")
                .addAttribute(R.attr.vzb_appStoreOverlayAlpha, "0.5")
                .build();
        // The view is built directly with the attribute set. Red television color must become the
        // television image's tint, and 0.5 must become the overlay's alpha.
        BelsarioTelevisionView styled = new BelsarioTelevisionView(mHost, televisionAttrs);
        BelsarioImageView set = styled.findViewById(R.id.vzb_televisionView_television);
        assertEquals(Color.RED, ImageViewCompat.getImageTintList(set).getDefaultColor());
        assertEquals(0.5f, styled.findViewById(R.id.vzb_televisionView_appStoreOverlay).getAlpha(), 0f);

        AttributeSet controlsAttrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.vzb_pauseButtonDrawable, "@drawable/vzb_ic_volume_mute")
                .build();
        PlaybackControlsView controls = new PlaybackControlsView(mHost, controlsAttrs);
        BelsarioImageButton playPause = controls.findViewById(R.id.vzb_player_control_button_play_pause);
        // Robolectric's shadow records the resource a drawable was created from. That proves the
        // pause drawable attribute set the play/pause button's image.
        assertEquals(R.drawable.vzb_ic_volume_mute,
                Shadows.shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // Until the first video status the seek buttons are disabled, and dimmed.
        BelsarioImageButton rewind = controls.findViewById(R.id.vzb_player_control_button_rewind_30_seconds);
        assertFalse(rewind.isEnabled());
        // Only "below 1" is required, so any amount of dimming passes.
        assertTrue(rewind.getAlpha() < 1f);

        AttributeSet spacedAttrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.vzb_childSpacing, "12px")
                .build();
        MultiDeviceSmartInstallView smartInstall = new MultiDeviceSmartInstallView(mHost, spacedAttrs);
        // The 12px child spacing must become the divider drawable's intrinsic height of 12.
        assertEquals(12, smartInstall.getDividerDrawable().getIntrinsicHeight());
        assertNotNull(smartInstall.getHeaderStackView());
        // The subtitle view is visible straight after construction.
        assertEquals(View.VISIBLE, smartInstall.getHeaderStackView().getSubTitleTextView().getVisibility());

        // The hero image keeps its picture's shape (40 x 120) when only its width is fixed.
        AttributeSet heroAttrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.vzb_defaultImageDrawable, "@drawable/vzb_roku_remote")
                .build();
        HeroImageView hero = new HeroImageView(mHost, heroAttrs);
        hero.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(100, hero.getMeasuredWidth());
        // The width is exactly 100 and the height at most 1000. The 40 x 120 picture scales by 100
        // / 40 = 2.5, giving 120 x 2.5 = 300, within the limit.
        assertEquals(300, hero.getMeasuredHeight());

        // The remote's D-pad takes its button size and icon color from the attributes.
        AttributeSet dpadAttrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.vzb_dpadButtonSize, "80px")
                .addAttribute(R.attr.vzb_dpadIconColor, "#FF0000")
                .build();
        DPadView dpad = new DPadView(mHost, dpadAttrs);
        // The 80px button size becomes the up button's layout width, 80.
        assertEquals(80, dpad.findViewById(R.id.dpad_button_up).getLayoutParams().width);
        // The icon color must reach the up icon as a color filter. Only that a filter is present
        // is checked.
        assertNotNull(((ImageView) dpad.findViewById(R.id.dpad_icon_up)).getColorFilter());

        // A square image first laid out empty grows with its picture.
        SquareImageView square = new SquareImageView(mHost);
        FrameLayout frame = new FrameLayout(mHost);
        frame.addView(square, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The first layout runs with no picture set, so the square is measured empty.
        layOut(frame);
        GradientDrawable picture = new GradientDrawable();
        picture.setSize(30, 30);
        square.setImageDrawable(picture);
        layOut(frame);
        // After the 30 x 30 picture is set, a second layout gives a width of 30. That is within
        // the 200 limit, so the square grew with its picture.
        assertEquals(30, square.getWidth());
    }

    /**
     * Measures the view at most 200 x 200 px and places it at the origin at its measured size.
     * Calling it again after a content change gives a fresh layout.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void playerCardStatusWidgetsFollowTheVideoStatus() throws Exception {
        // The player card shows while a video plays on the TV.
        CurrentVideoModel.getInstance().setCurrentVideoInfo(new VideoInfo("guid-1", "A video", "", false, false), 0);
        // The video info is set on CurrentVideoModel before the card is shown, so the card opens
        // for a playing video.
        PlayerCardContract.View player = BelsarioUi.getStackManager().showPlayerCard(new PlayerController());
        RemoteActivity remote = mRig.openRemoteActivity(mHost);
        SdkRig.idle();
        // The remote activity must still be running once the player card is up.
        assertFalse(remote.isFinishing());
        BodyPlayerLayout body = ((Fragment) player).requireView().findViewById(R.id.body_player_layout);
        // Until the video's image loads, the poster is the one the SDK's theme styles it with.
        BelsarioImageView poster = body.findViewById(R.id.body_player_image);
        assertNotNull(poster.getDrawable());
        BelsarioProgressSpinner adRing = body.findViewById(R.id.vzb_player_adProgressbar);
        View adStatus = (View) adRing.getParent();
        ViewGroup status = body.findViewById(R.id.vzb_body_player_layout_video_status);
        // The loading view is the status group's second child, found by position. Reordering that
        // layout's children changes what this test checks.
        View loading = status.getChildAt(1);

        player.updateStatus(status("{\"status\": \"PAUSED_BY_AD\", \"ad\": {\"position\": 12000, \"duration\": 30000}}"));
        assertEquals(View.VISIBLE, adStatus.getVisibility());
        assertFalse(adRing.isIndeterminate());
        assertEquals(12000, adRing.getProgress());
        assertEquals(30000, adRing.getMax());
        // The ad is at 12000 ms of 30000 ms, which leaves 18000 ms, shown as minutes and seconds
        // "0:18" under "Ad".
        assertEquals("Ad\n0:18", ((BelsarioTextView) body.findViewById(R.id.vzb_player_adProgressTextView)).getText().toString());
        // While the ad status shows, the loading view is hidden.
        assertEquals(View.GONE, loading.getVisibility());

        // After BUFFERING, the ad status hides and the loading view shows.
        player.updateStatus(status("{\"status\": \"BUFFERING\"}"));
        assertEquals(View.GONE, adStatus.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    @Test
    public void playerLayoutsBuildWithoutAPosterImageOrATitleStyle() {
        // With no style, the body has no default poster image.
        BodyPlayerLayout body = new BodyPlayerLayout(mHost, null, 0);
        // Built with null attributes and a default style of 0, the body still has its image view.
        assertNotNull(body.findViewById(R.id.body_player_image));

        // A footer styled with a subtitle and no title puts the subtitle at the top.
        AttributeSet subtitleOnly = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.vzb_subTitleTextViewStyle, "@style/Widget.Belsario.FooterPlayerLayout.Subtitle")
                .build();
        FooterPlayerLayout footer = new FooterPlayerLayout(mHost, subtitleOnly, 0);
        // The subtitle view exists even though the style gives no title.
        assertNotNull(footer.findViewById(R.id.vzb_footer_player_layout_subtitle));
    }

    /**
     * Wraps the given params JSON in a videoStatus message, parses it through SyncMessage.fromJSON
     * and casts the result to VideoStatusMessage, the type updateStatus takes. Invalid JSON
     * throws.
     */
    private static VideoStatusMessage status(String params) throws Exception {
        return (VideoStatusMessage) SyncMessage.fromJSON(
                new JSONObject("{\"type\": \"videoStatus\", \"params\": " + params + "}"));
    }

    /**
     * Resolves a color resource against the host activity, the same context the views are built
     * in.
     */
    private int color(int colorRes) {
        return ContextCompat.getColor(mHost, colorRes);
    }

    /**
     * The callbacks do nothing. The test never taps the card; it only needs a controller so the
     * card can be shown.
     */
    private static class ManualController implements ManualAppInstallCardContract.Controller {
        @Override
        public void userDidTapDismissButton() {
        }

        @Override
        public void cardWasDismissed(Fragment fragment) {
        }
    }

    /**
     * A controller with no-op methods, just enough for showPlayerCard. The test drives the card
     * only through updateStatus.
     */
    private static class PlayerController implements PlayerCardContract.Controller {
        @Override
        public void onChangedDeviceClick(VideoInfo video, long position) {
        }

        @Override
        public void onPlayButtonClick() {
        }

        @Override
        public void onPauseButtonClick() {
        }

        @Override
        public void onStopButtonClick() {
        }

        @Override
        public void onClosedCaptionsButtonClick(boolean enableCaptions) {
        }

        @Override
        public void onAudioTrackSelectionButtonClicked() {
        }

        @Override
        public void onSeekVideoPosition(long position) {
        }

        @Override
        public void cardWasDismissed(Fragment fragment) {
        }
    }

    /**
     * A no-op controller for the guided install card.
     */
    private static class GuidedController implements GuidedAppInstallCardContract.Controller {
        @Override
        public void userDidTapOkButton() {
        }

        @Override
        public DeviceInstance getAppInstallDevice() {
            // No install device is given, so the guided card is shown without a device.
            return null;
        }

        @Override
        public void cardWasDismissed(Fragment fragment) {
        }
    }
}
