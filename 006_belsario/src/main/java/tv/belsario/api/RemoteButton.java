/*
 * A square cast icon view that hides, shows and animates itself from SDK-wide state rather than
 * from callers. While attached to a window it listens on the local broadcast manager for SDK mode,
 * selected device and device cache changes. Each signal re-runs a chain that checks SDK activity,
 * then the allowed device count, then the selected device state, and settles on one CastingState.
 * A change of state rewrites the content description, visibility, clickability and the tinted icon
 * drawn by an inner TextView. Clicks open the cast-icon entry point for the hosting activity,
 * optionally after fetching metadata for an app video object.
 */
package tv.belsario.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import tv.belsario.R;
import tv.belsario.core.VideoInfo;
import tv.belsario.model.discovery.manager.DeviceCache;
import tv.belsario.model.session.device.CurrentDeviceModel;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.session.video.CurrentVideoModel;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.config.UiConfigManager;
import tv.belsario.ui.workflows.common.entryPoint.EntryPointManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A FrameLayout whose public setVisibility is disabled; every visibility change goes through
 * super.setVisibility inside the class.
 */
public class RemoteButton extends FrameLayout {

    private static final String LOG_TAG = RemoteButton.class.getSimpleName();

    public RemoteButton(@NonNull Context context) {
        this(context, null);
    }

    public RemoteButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_remoteButtonStyle);
    }

    /**
     * Builds the child TextView, reads styled attributes for tint, icon size and three icon sets,
     * derives the default view size, and starts hidden. The two show-on-no-devices flags start so
     * that the cloud UI config decides until hideOnNoAvailableDevices is called.
     */
    public RemoteButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setContentDescription(getResources().getString(R.string.vzb_cast_icon));

        clientShouldShowOnNoAvailableDevices = true;
        useCloudValueForShouldShowOnNoAvailableDevices = true;

        mBroadcastReceivers = new ArrayList<>();

        // The TextView only carries the current icon as a left compound drawable, centered in this
        // frame; padding 0 keeps the drawable alone.
        mTextView = new TextView(getContext());
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        mTextView.setLayoutParams(layoutParams);
        mTextView.setCompoundDrawablePadding(0);

        addView(mTextView);

        // Touch feedback background
        setForeground(ContextCompat.getDrawable(getContext(), R.drawable.vzb_cast_icon_background));

        // Load styled attributes.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.VZBRemoteButton);

        // If the attribute is not set, default to the theme's cast icon color
        mDrawableTintColor = a.getColor(R.styleable.VZBRemoteButton_vzb_remoteButtonTint, UiUtils.resolveColorFromAttr(context, R.attr.vzb_castIconColor));

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        float density = metrics.density;
        // Default icon size is 24 dp converted to pixels, so at density 2.0 it is 48 px.
        // getDimension already returns pixels, so an attribute value is used as given, truncated
        // to int.
        float defaultCastIconSize = density * 24;
        castIconSize = (int) a.getDimension(R.styleable.VZBRemoteButton_vzb_remoteButtonIconSize, defaultCastIconSize);

        mNotConnectedDrawable = ContextCompat.getDrawable(getContext(),a.getResourceId(R.styleable.VZBRemoteButton_vzb_remoteButtonIconNotConnected, R.drawable.vzb_ic_media_route_off_mono_dark));
        // The connecting animation loops over four 500 ms frames, 0, 1, 2, then 1 again. One full
        // cycle is therefore 2000 ms, and the middle frame bounces back instead of jumping from
        // the last frame to the first.
        mConnectingAnimationDrawable = new AnimationDrawable();
        mConnectingAnimationDrawable.setOneShot(false);
        mConnectingAnimationDrawable.addFrame(ContextCompat.getDrawable(getContext(),a.getResourceId(R.styleable.VZBRemoteButton_vzb_remoteButtonIconConnecting0, R.drawable.vzb_ic_media_route_on_0_mono_dark)), 500);
        mConnectingAnimationDrawable.addFrame(ContextCompat.getDrawable(getContext(),a.getResourceId(R.styleable.VZBRemoteButton_vzb_remoteButtonIconConnecting1, R.drawable.vzb_ic_media_route_on_1_mono_dark)), 500);
        mConnectingAnimationDrawable.addFrame(ContextCompat.getDrawable(getContext(),a.getResourceId(R.styleable.VZBRemoteButton_vzb_remoteButtonIconConnecting2, R.drawable.vzb_ic_media_route_on_2_mono_dark)), 500);
        mConnectingAnimationDrawable.addFrame(ContextCompat.getDrawable(getContext(),a.getResourceId(R.styleable.VZBRemoteButton_vzb_remoteButtonIconConnecting1, R.drawable.vzb_ic_media_route_on_1_mono_dark)), 500);

        mConnectedDrawable = ContextCompat.getDrawable(getContext(), a.getResourceId(R.styleable.VZBRemoteButton_vzb_remoteButtonIconConnected, R.drawable.vzb_ic_media_route_on_mono_dark));
        // Recycling must follow the last read from the TypedArray; reading after it is not
        // allowed.
        a.recycle();

        // The view's preferred size is the icon plus 12 dp on each side; at density 2.0 that is 48
        // + 2 * 24 = 96 px.
        int iconPadding = (int) (density * 12);
        remoteButtonDefaultSize = castIconSize + (2 * iconPadding);

        // Starts hidden through super because the overridden setVisibility ignores calls.
        // mCastingState already starts at DEACTIVATED, so a later DEACTIVATED signal counts as no
        // change and would not hide the view by itself.
        super.setVisibility(View.GONE);

        // In the layout editor no broadcasts arrive, so the view is forced visible with the
        // disconnected icon. DISCONNECTED differs from the initial state, so onStateUpdated runs
        // and loads the drawable.
        if (isInEditMode()) {
            super.setVisibility(View.VISIBLE);
            setCastingState(CastingState.DISCONNECTED);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure measures the child TextView first, then the frame's own size is replaced
        // with the preferred square size. In the 2.0 density example, resolveSizeAndState gives
        // the spec size for EXACTLY, the smaller of 96 px and the limit for AT_MOST, and 96 px for
        // UNSPECIFIED.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = resolveSizeAndState(remoteButtonDefaultSize, widthMeasureSpec, 0);
        int h = resolveSizeAndState(remoteButtonDefaultSize, heightMeasureSpec, 0);
        setMeasuredDimension(w, h);
    }

    /**
     * Shows the cast select dialog when button is clicked.
     */
    public void click() {

        logV("In click");

        // click plays the click sound itself because it may be called directly, not only from
        // performClick.
        playSoundEffect(SoundEffectConstants.CLICK);

        showSelectCard();
    }

    /**
     * Callback for a metadata fetch that opens the cast-icon entry point once the result arrives.
     * Activity and VideoInfo are held weakly so a pending fetch does not keep them alive. If
     * either has been collected by the time the callback runs, it does nothing.
     */
    private static class MetadataCallback implements ICommandCallback<VideoMetadata> {
        @NonNull WeakReference<Activity> activityWeakReference;
        @NonNull WeakReference<VideoInfo> videoInfoWeakReference;
        long startPosition;

        MetadataCallback(Activity activity, VideoInfo videoInfo, long startPosition) {
            activityWeakReference = new WeakReference<>(activity);
            videoInfoWeakReference = new WeakReference<>(videoInfo);
            this.startPosition = startPosition;
        }

        @Override
        public void onSuccess(VideoMetadata metadata) {
            Context context = activityWeakReference.get();
            VideoInfo videoInfo = videoInfoWeakReference.get();
            if (null != context && null != videoInfo) {

                // After the metadata is attached, the video and start position are recorded as the
                // requested video in the shared current-video model. This happens before the entry
                // point starts, so the cast flow can find them.
                videoInfo.setMetadata(metadata);

                final CurrentVideoModel currentVideoModel = CurrentVideoModel.getInstance();
                currentVideoModel.setRequestedCastIconVideo(videoInfo, this.startPosition);

                EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
                epm.castIcon((Activity)context);
            }
        }

        /**
         * On failure the requested video is not recorded, but the generic cast-icon entry point
         * still opens, the same as a plain click.
         */
        @Override
        public void onFailure(BelsarioError e) {
            Context context = activityWeakReference.get();
            VideoInfo videoInfo = videoInfoWeakReference.get();
            if (null != context && null != videoInfo) {
                Logger.d(LOG_TAG, String.format("Got error while trying to fetch metadata for %s. Failing over to regular Cast Icon entry point", videoInfo));
                EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
                epm.castIcon((Activity)context);
            }
        }
    }

    /**
     * Wraps the app's video object in a new VideoInfo and starts a metadata fetch; the entry point
     * opens from the callback, not here. If the view has no hosting activity, getActivity gives
     * null and the weak reference holds null. The callback then ends without opening anything.
     */
    public void click(final Object video, long startPosition) {

        logV("In click with video");

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setAppVideoObject(video);
        MetadataCallback mMetadataCallback = new MetadataCallback(getActivity(), videoInfo, startPosition);
        videoInfo.fetchMetadata(mMetadataCallback);
    }

    @Override
    public boolean performClick() {

        logV("In performClick");

        // If no click listener handled it, trigger our own click.
        boolean handled = super.performClick();
        // The fallback click runs only when super.performClick reports that no listener handled
        // it. The return value is still that of super, so false is returned after the fallback
        // runs.
        if (!handled) {
            click();
        }
        return handled;
    }

    @Override
    public boolean performLongClick() {

        logV("In performLongClick");

        // Show the content description in a toast on long click.
        if (super.performLongClick()) {
            return true;
        }
        CharSequence contentDesc = getContentDescription();
        // With no content description there is nothing to show, so returning false leaves the long
        // press unconsumed.
        if (TextUtils.isEmpty(contentDesc)) {
            logV("No cheat sheet");
            return false;
        }
        final int[] screenPos = new int[2];
        final Rect displayFrame = new Rect();
        getLocationOnScreen(screenPos);
        getWindowVisibleDisplayFrame(displayFrame);
        final Context context = getContext();
        final int width = getWidth();
        final int height = getHeight();
        // midy is the vertical center of the button in screen coordinates. It is compared against
        // the visible display frame height to pick a toast position.
        final int midy = screenPos[1] + height / 2;

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        Toast cheatSheet = Toast.makeText(context, contentDesc, Toast.LENGTH_SHORT);
        // When the button's center is above the frame height, the toast is anchored top-right. The
        // x offset, measured from the right edge, lines it up with the button's center, and the y
        // offset pushes it down by one button height. For example, a screen 1080 px wide with the
        // button at x 980 and width 96 gives an offset of 1080 - 980 - 48 = 52 px.
        if (midy < displayFrame.height()) {
            // Show along the top; follow action buttons
            cheatSheet.setGravity(Gravity.TOP | Gravity.END, screenWidth - screenPos[0] - width / 2,
                    height);
        } else {
            // Show along the bottom center
            cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
        }
        cheatSheet.show();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
    }
    
    /**
     * Opens the cast-icon entry point for the hosting activity. When no activity is found nothing
     * opens, yet true is still returned.
     */
    private boolean showSelectCard() {
        logV("showSelectCard invoked");

        Activity activity = getActivity();

        if (null != activity) {
            EntryPointManager epm = BelsarioUi.getWorkflowManager().getEntryPointManager();
            epm.castIcon(activity);
        }

        return true;
    }

    /**
     * Unwraps nested ContextWrapper layers until an Activity is found. An Activity is itself a
     * ContextWrapper, so it is checked before unwrapping. A context chain without an Activity,
     * such as an application context, ends with null.
     */
    @Nullable
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }

    /**
     * Applies the tint and the square size to the current drawable and hands it to the TextView.
     * The connecting animation is stopped first so it runs only while it is the current drawable;
     * when it is current, start restarts it. Nothing happens while mDrawable is still null.
     */
    private void loadDrawable() {

        if (null != mDrawable) {

            // mutate keeps the color filter from reaching other users of the same drawable
            // resource, since drawables loaded from one resource can share state.
            mDrawable.mutate().setColorFilter(mDrawableTintColor, PorterDuff.Mode.SRC_ATOP);
            // setCompoundDrawables uses the bounds set here, so they must be set before that call.
            mDrawable.setBounds(0, 0, castIconSize, castIconSize);
            mTextView.setCompoundDrawables(mDrawable, null, null, null);
            mConnectingAnimationDrawable.stop();
            synchronized (RemoteButton.class) {

                if (mDrawable instanceof AnimationDrawable) {

                    try {
                        AnimationDrawable drawable = (AnimationDrawable) mDrawable;
                        drawable.start();
                    } catch (Exception e) {
                        logW("Drawable animation exception " + e);
                    }
                }
            }
        }
    }

    /**
     * The argument is looked up as a color resource id, not used as a color value. onStateUpdated
     * reapplies the tint at once, even though the casting state did not change.
     */
    public void setDrawableTintColor(final int newColor) {
        mDrawableTintColor = getResources().getColor(newColor);
        onStateUpdated();
    }

    /**
     * Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB". It throws
     * IllegalArgumentException on text it cannot parse, which leaves the old tint in place.
     */
    public void setDrawableTintColor(final @NonNull String newColor) {
        mDrawableTintColor = Color.parseColor(newColor);
        onStateUpdated();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        logV("Window attached");

        // Receivers are registered on attach and removed on detach, so the view follows SDK state
        // only while in a window. Each registration also pushes the current state right away.
        registerBroadcastReceivers();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        logV("Window detached");

        unregisterBroadcastReceivers();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        logV("External signal - Window visibility changed = " + visibility + " with isSDKActive = " + BelsarioContext.getInstance().isSDKActive() + " and deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
        // Re-runs the full state check on each window visibility change, so the icon is brought up
        // to date when the window is shown again.
        updateBasedOnSDKMode();
    }

    /**
     * Visibility is controlled internally from the SDK mode, device cache and selected device state.
     * To hide when no devices are available, use #hideOnNoAvailableDevices instead.
     */
    @Override
    public void setVisibility(int visibility) {
        // no-op, visibility is automatically handled internally.
    }

    /**
     * None of the three receivers reads the intent contents, and all of them run the same check
     * chain, so any one signal re-evaluates the whole state.
     */
    private void registerBroadcastReceivers() {

        logV("Registering for external signals");

        // Register for SDK mode, selected device and device cache changes
        BroadcastReceiver sdkModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logI("External signal - SDK mode changed with isSDKActive = " + BelsarioContext.getInstance().isSDKActive());
                updateBasedOnSDKMode();
            }
        };
        registerBroadcastReceiver(sdkModeReceiver, new IntentFilter("tv.belsario.action.SDK_MODE_CHANGED"));

        BroadcastReceiver selectedDeviceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CurrentDeviceModel currentDeviceModel = CurrentDeviceModelFactory.getCastModelInstance();
                logI("External signal - Selected device state changed = " + currentDeviceModel.getSelectedDeviceState());
                updateBasedOnSDKMode();
            }
        };
        registerBroadcastReceiver(selectedDeviceStateReceiver, new IntentFilter("tv.belsario.action.SELECTED_DEVICE_STATE_CHANGED"));

        BroadcastReceiver deviceCacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logI("External signal - Device cache changed with deviceCount = " + DeviceCache.getInstance().getAllowedDeviceCount());
                updateBasedOnSDKMode();
            }
        };
        registerBroadcastReceiver(deviceCacheReceiver, new IntentFilter("tv.belsario.action.DEVICE_CACHE_CHANGED"));
    }

    /**
     * The receiver is remembered for unregistering, registered locally, and then called once with
     * an empty Intent so state syncs immediately. Attaching therefore runs the check chain three
     * times, and setCastingState drops the repeats when nothing changed.
     */
    private void registerBroadcastReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        mBroadcastReceivers.add(broadcastReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, intentFilter);
        broadcastReceiver.onReceive(getContext(), new Intent());
    }

    /**
     * Removes every receiver added since the last attach and clears the list. The next attach then
     * starts from an empty list and does not register duplicates.
     */
    private void unregisterBroadcastReceivers() {

        logV("Unregistering from external signals");

        for (BroadcastReceiver broadcastReceiver : mBroadcastReceivers) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        }
        mBroadcastReceivers.clear();
    }

    /**
     * First step of the chain: an inactive SDK always yields DEACTIVATED, whatever the devices or
     * the selection.
     */
    private void updateBasedOnSDKMode() {
        final BelsarioContext belsario = BelsarioContext.getInstance();
        if (belsario.isSDKActive()) {
            updateBasedOnDeviceCache();
        } else {
            setCastingState(CastingState.DEACTIVATED);
        }
    }

    /**
     * Second step: with zero allowed devices the state is UNAVAILABLE even if a device is
     * selected. Only a nonzero count reaches the selected device check.
     */
    private void updateBasedOnDeviceCache() {
        final int allowedDeviceCount = DeviceCache.getInstance().getAllowedDeviceCount();
        if (0 == allowedDeviceCount) {
            setCastingState(CastingState.UNAVAILABLE);
        } else {
            updateBasedOnSelectedDeviceState();
        }
    }

    /**
     * Final step maps the selected device state. Phone connected or disconnected shows the idle
     * icon, and each screen setup step before connection shows the connecting animation. A
     * connected screen shows the connected icon, and any other state falls back to DISCONNECTED.
     */
    private void updateBasedOnSelectedDeviceState() {
        CurrentDeviceModel currentDeviceModel = CurrentDeviceModelFactory.getCastModelInstance();
        switch (currentDeviceModel.getSelectedDeviceState()) {
            case PHONE_CONNECTED:
            case DISCONNECTED:
                setCastingState(CastingState.DISCONNECTED);
                break;
            case SCREEN_SELECTED:
            case SCREEN_PAIRING_STARTED:
            case SCREEN_INSTALL_STARTED:
            case SCREEN_APP_LAUNCH_STARTED:
            case SCREEN_CONNECTION_STARTED:
                setCastingState(CastingState.CONNECTING);
                break;
            case SCREEN_CONNECTED:
                setCastingState(CastingState.CONNECTED);
                break;
            default:
                setCastingState(CastingState.DISCONNECTED);
                break;
        }
    }

    public CastingState getCastingState() { return mCastingState; }

    /**
     * Only a real change triggers onStateUpdated, so repeated signals with the same outcome do not
     * redo the UI work.
     */
    private void setCastingState(CastingState castingState) {

        if (castingState != mCastingState) {
            logD("Changing state from [" + mCastingState + "] to [" + castingState + "]");
            mCastingState = castingState;
            onStateUpdated();
        }
    }

    private void onStateUpdated() {

        // DEACTIVATED hides and disables the button, UNAVAILABLE defers to the show-on-no-devices
        // setting, and the other three show it fully opaque and clickable. Each case also sets the
        // content description used for accessibility and for the long-press toast.
        switch (mCastingState) {
            case DEACTIVATED:
                setContentDescription(getContext().getString(R.string.vzb_cast_icon_deactivated));
                super.setVisibility(View.GONE);
                setClickable(false);
                mDrawable = mNotConnectedDrawable;
                break;
            // The UNAVAILABLE case leaves alpha as it was.
            case UNAVAILABLE:
                setContentDescription(getContext().getString(R.string.vzb_cast_icon_unavailable));
                updateVisibilityOnNoAvailableDevices();
                mDrawable = mNotConnectedDrawable;
                break;
            case DISCONNECTED:
                setContentDescription(getContext().getString(R.string.vzb_cast_icon_disconnected));
                super.setVisibility(View.VISIBLE);
                setClickable(true);
                setAlpha(1.0f);
                mDrawable = mNotConnectedDrawable;
                break;
            case CONNECTING:
                setContentDescription(getContext().getString(R.string.vzb_cast_icon_connecting));
                super.setVisibility(View.VISIBLE);
                setClickable(true);
                setAlpha(1.0f);
                mDrawable = mConnectingAnimationDrawable;
                break;
            case CONNECTED:
                setContentDescription(getContext().getString(R.string.vzb_cast_icon_connected));
                super.setVisibility(View.VISIBLE);
                setClickable(true);
                setAlpha(1.0f);
                mDrawable = mConnectedDrawable;
                break;
        }

        // Runs for every state, including hidden ones, so the drawable and tint are ready when the
        // button becomes visible again.
        loadDrawable();
    }

    /**
     * Preferred width and height in pixels: icon size plus 12 dp of padding on each side.
     */
    private int remoteButtonDefaultSize;

    /**
     * Icon edge length in pixels, used for both the width and the height of the drawable bounds.
     */
    private int castIconSize;

    /**
     * Starts at DEACTIVATED, matching the hidden view set up in the constructor.
     */
    private CastingState mCastingState = CastingState.DEACTIVATED;
    private TextView mTextView;

    /**
     * The drawable currently shown; once a state has been applied it is one of the three final
     * drawables below.
     */
    private Drawable mDrawable;
    private final Drawable mNotConnectedDrawable;
    private final AnimationDrawable mConnectingAnimationDrawable;
    private final Drawable mConnectedDrawable;
    private int mDrawableTintColor;
    /**
     * Receivers registered for the current attach; emptied on detach.
     */
    private ArrayList<BroadcastReceiver> mBroadcastReceivers;

    /**
     * Client choice for the no-devices case. It is consulted only after hideOnNoAvailableDevices
     * turns off the cloud value.
     */
    private boolean clientShouldShowOnNoAvailableDevices;
    private boolean useCloudValueForShouldShowOnNoAvailableDevices;

    /**
     * Used only from the UNAVAILABLE state. Visibility and clickability change together: either
     * visible and clickable, or gone and not clickable.
     */
    private void updateVisibilityOnNoAvailableDevices() {
        boolean shouldShowOnNoAvailableDevices = shouldShowOnNoAvailableDevices();
        logV("No available devices - shouldShowOnNoAvailableDevices = " + shouldShowOnNoAvailableDevices);

        super.setVisibility(shouldShowOnNoAvailableDevices ? View.VISIBLE : View.GONE);
        setClickable(shouldShowOnNoAvailableDevices);
    }

    /**
     * Clients can call this to always hide the Remote Button when no devices are available.
     * By default, the visibility follows the cast icon flow's UI config.
     */
    @SuppressWarnings("unused")
    public void hideOnNoAvailableDevices() {
        // Both flags change together, so from now on the client's hide overrides the UI config.
        // The visibility itself changes only when onStateUpdated next runs for the UNAVAILABLE
        // state.
        this.clientShouldShowOnNoAvailableDevices = false;
        useCloudValueForShouldShowOnNoAvailableDevices = false;
    }

    /**
     * Returns the UI config's cast-icon flag while the cloud value is in use, otherwise the
     * client's flag. The client's flag can only be false at that point, because both flags are
     * changed only through hideOnNoAvailableDevices.
     */
    private boolean shouldShowOnNoAvailableDevices() {
        if (useCloudValueForShouldShowOnNoAvailableDevices) {
            return UiConfigManager.getInstance().getFlowCastIconShouldShowOnNoAvailableDevices();
        }
        return clientShouldShowOnNoAvailableDevices;
    }

    private void logV(final String message) { Logger.v(LOG_TAG, prependContext(message)); }
    private void logI(final String message) { Logger.i(LOG_TAG, prependContext(message)); }
    private void logW(final String message) { Logger.w(LOG_TAG, prependContext(message)); }
    private void logD(final String message) { Logger.d(LOG_TAG, prependContext(message)); }
    /**
     * Prefixes each log line with the simple class name of the parent view, or an empty name when
     * there is no parent. This separates log lines from buttons placed in different parents.
     */
    private String prependContext(final String message) {
        String context = (null != getParent())? getParent().getClass().getSimpleName() : "";
        return "[context: " + context + "] " + message;
    }

    @Override
    @NotNull
    public String toString() {
        // Reports only the casting state.
        return String.format("Casting state: %s", mCastingState);
    }
}
