/*
 * A RelativeLayout that shows a device picker: a title and subtitle header, a list of devices, a
 * separate row for the local device, optional dividers and a help button. The constructor first
 * finds the inflated child views, then reads styled attributes into fields, and only then builds
 * the local-device row and applies paddings and dividers from those fields, so that order matters.
 * Device lists passed to updateData go to an adapter obtained from a factory. A click on the list
 * or on the local row is dropped if that device is already selected; otherwise it goes to the
 * single registered OnDeviceClickListener.
 */
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.List;

import tv.belsario.R;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.ui.BelsarioUi;
import tv.belsario.ui.helpers.BackgroundStyleHelper;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters.AbstractScreenDeviceListAdapter;
import tv.belsario.ui.presentations.cards.implementations.deviceSelection.adapters.ScreenDeviceListAdapterFactory;
import tv.belsario.utils.Logger;

public class DeviceListView extends RelativeLayout {
    private static final String LOG_TAG = DeviceListView.class.getSimpleName();

    // Device list views
    private View mHeaderView;
    private View mHeaderTextContainer;
    private BelsarioTextView mTitleView;
    private BelsarioTextView mSubTitleView;
    private View mListHeaderDividerView;
    private ListView mListView;
    private View mListFooterDividerView;
    private ViewGroup mPhoneViewContainer;
    private DeviceListItemView mPhoneView;
    private Button mHelpButton;

    /**
     * Built by the factory with the row style below; it stays null when the constructor returns
     * early in edit mode.
     */
    private AbstractScreenDeviceListAdapter mListAdapter;

    /**
     * Stays 0 unless the style supplies a row style; it is passed to the adapter factory.
     */
    @StyleRes
    private int mDeviceRowStyleRes;

    /**
     * Theme for the local-device row and for the temporary row that getListViewItemHeight measures
     * as a fallback.
     */
    @StyleRes
    private int mPhoneRowStyleRes;

    /**
     * Pixel value applied to both the top and the bottom of the header text; the int cast
     * truncates it, so 12.7px becomes 12.
     */
    private float mHeaderPadding;

    private float subTitleHorizontalPadding;

    private float subTitleTopPadding;

    private float mListHeaderDividerPadding;

    private float mListFooterDividerPadding;

    private boolean mShowDeviceDivider;

    /**
     * Stays 0, fully transparent as an ARGB int, if the style enables device dividers but gives no
     * color.
     */
    private int mDeviceDividerColor;

    /**
     * Remembered so showHeaderAndFooterBasedOnStyles can restore the styled visibility after
     * hideHeaderAndFooterDividers.
     */
    private boolean stylesAllowHeaderDivider;

    private boolean stylesAllowFooterDivider;

    private float helpButtonHorizontalPadding;

    public DeviceListView(Context context) {
        this(context, null);
    }

    public DeviceListView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vzb_deviceListViewStyle);
    }

    public DeviceListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflate the layout
        LayoutInflater.from(context).inflate(R.layout.vzb_view_device_list, this);

        // Obtain the views from the layout
        mHeaderView = this.findViewById(R.id.deviceList_header);
        mHeaderTextContainer = this.findViewById(R.id.deviceList_header_text);
        mTitleView = this.findViewById(R.id.deviceList_title);
        mSubTitleView = this.findViewById(R.id.deviceList_subtitle);
        mListHeaderDividerView = this.findViewById(R.id.deviceList_header_divider);
        mListView = this.findViewById(R.id.deviceList_list);
        mListFooterDividerView = this.findViewById(R.id.deviceList_footer_divider);
        mHelpButton = this.findViewById(R.id.deviceList_help_button);

        // The listener field is already assigned here, because instance field initializers run
        // after super() returns and before the rest of the constructor body.
        mListView.setOnItemClickListener(mOnScreenDeviceClickedListener);

        // Must come after the views are found, since it styles them, and before the local row and
        // paddings below, which read the fields it fills.
        applyAttributeSet(context, attrs, defStyleAttr, 0);

        // Setup phone view container and a phone view
        mPhoneView = new DeviceListItemView(new ContextThemeWrapper(context, mPhoneRowStyleRes));
        // Gives the programmatically created row a fixed id, since it is not part of the inflated
        // layout.
        mPhoneView.setId(R.id.vzb_deviceList_phone);
        mPhoneView.setOnClickListener(mOnPhoneClickedListener);
        mPhoneViewContainer = this.findViewById(R.id.deviceList_phone_container);
        // The row fills the container's width and wraps its own height.
        mPhoneViewContainer.addView(mPhoneView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Setup paddings from styles
        View headerTextView = findViewById(R.id.deviceList_header_text);
        // Looks up the same view as mHeaderTextContainer and pads it vertically only.
        headerTextView.setPadding(0, (int) mHeaderPadding, 0, (int) mHeaderPadding);
        mSubTitleView.setPadding((int) subTitleHorizontalPadding, (int) subTitleTopPadding, (int) subTitleHorizontalPadding, 0);
        mHelpButton.setPadding((int) helpButtonHorizontalPadding, 0, (int) helpButtonHorizontalPadding, 0);

        mListHeaderDividerView.setPadding((int) mListHeaderDividerPadding, 0, (int) mListHeaderDividerPadding, 0);
        mListFooterDividerView.setPadding((int) mListFooterDividerPadding, 0, (int) mListFooterDividerPadding, 0);

        // The divider is 1dp tall, so at density 2.0 it is 2px; without this flag the ListView
        // keeps its default divider.
        if (mShowDeviceDivider) {
            mListView.setDivider(createDivider());
            mListView.setDividerHeight((int) dpToPx(context, 1));

        }

        // Layout previews get placeholder text only, with no adapter, no selector and no local
        // device.
        if (isInEditMode()) {
            // Skip the adapter setup in edit mode
            mTitleView.setText("Connect To");
            return;
        }

        // Passes the same attribute set and default style to the helper for the list's selector
        // drawables.
        BackgroundStyleHelper.applySelectorDrawableStateList(mListView, attrs, defStyleAttr, 0);

        // Finally move forward and setup the list adapter
        mListAdapter = ScreenDeviceListAdapterFactory.getAdapter(
                context, mListView, new ArrayList<DeviceInstance>(), mDeviceRowStyleRes);

        // Move forward to set the adapter
        mListView.setAdapter(mListAdapter);

        // Configure how the local device is seen
        setPhoneViewDevice();

    }

    /**
     * Each call builds a new drawable in the styled divider color.
     */
    private Drawable createDivider() {
        return new ColorDrawable(this.mDeviceDividerColor);
    }

    // Apply attributes from the parent's AttributeSet
    private void applyAttributeSet(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {

        Resources.Theme theme = context.getTheme();
        // Values are resolved from the XML attributes first, then from the style the theme gives
        // for defStyleAttr.
        TypedArray a = theme.obtainStyledAttributes(attributeSet, R.styleable.VZBDeviceListView, defStyleAttr, defStyleRes);

        // The pixel dimension is converted back to dp, since setCornerRadius scales it by density.
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListCornerRadius)) {
            // Example: a 24px radius at density 3.0 becomes 8dp here, and setCornerRadius
            // multiplies it back to 24px.
            setCornerRadius(mListView, context, a.getDimension(R.styleable.VZBDeviceListView_vzb_deviceListCornerRadius, 0)
                    / context.getResources().getDisplayMetrics().density);
        }

        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListTitleTextAppearance)) {
            TextViewCompat.setTextAppearance(mTitleView, a.getResourceId(R.styleable.VZBDeviceListView_vzb_deviceListTitleTextAppearance, 0));
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListTitleTypeface)) {
            String fontName = a.getString(R.styleable.VZBDeviceListView_vzb_deviceListTitleTypeface);
            mTitleView.setTypeface(fontName);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTextAppearance)) {
            TextViewCompat.setTextAppearance(mSubTitleView, a.getResourceId(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTextAppearance, 0));
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTypeface)) {
            String fontName = a.getString(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTypeface);
            mSubTitleView.setTypeface(fontName);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleMaxLines)) {
            // The MAX_VALUE default is never used, because this branch only runs when the
            // attribute is present.
            int maxLines = a.getInteger(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleMaxLines, Integer.MAX_VALUE);
            mSubTitleView.setMaxLines(maxLines);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleHorizontalPadding)) {
            subTitleHorizontalPadding = a.getDimension(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleHorizontalPadding, 0);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTopPadding)) {
            subTitleTopPadding = a.getDimension(R.styleable.VZBDeviceListView_vzb_deviceListSubTitleTopPadding, 0);
        }

        // Divider visibility is only changed when the style names it; otherwise the layout's own
        // visibility stays.
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_enableListHeaderDivider)) {
            stylesAllowHeaderDivider = a.getBoolean(R.styleable.VZBDeviceListView_vzb_enableListHeaderDivider, false);
            mListHeaderDividerView.setVisibility(stylesAllowHeaderDivider ? VISIBLE : GONE);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_enableListFooterDivider)) {
            stylesAllowFooterDivider = a.getBoolean(R.styleable.VZBDeviceListView_vzb_enableListFooterDivider, false);
            mListFooterDividerView.setVisibility(stylesAllowFooterDivider ? VISIBLE : GONE);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListRowStyle)) {
            mDeviceRowStyleRes = a.getResourceId(R.styleable.VZBDeviceListView_vzb_deviceListRowStyle, 0);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_localDeviceRowStyle)) {
            mPhoneRowStyleRes = a.getResourceId(R.styleable.VZBDeviceListView_vzb_localDeviceRowStyle, 0);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListHeaderPadding)) {
            mHeaderPadding = a.getDimension(R.styleable.VZBDeviceListView_vzb_deviceListHeaderPadding, 0);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_listHeaderDividerPadding)) {
            mListHeaderDividerPadding = a.getDimension(R.styleable.VZBDeviceListView_vzb_listHeaderDividerPadding, 0);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_listFooterDividerPadding)) {
            mListFooterDividerPadding = a.getDimension(R.styleable.VZBDeviceListView_vzb_listFooterDividerPadding, 0);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_showDeviceDivider)) {
            mShowDeviceDivider = a.getBoolean(R.styleable.VZBDeviceListView_vzb_showDeviceDivider, false);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListDividerColor)) {
            // Black is only a fallback for an unreadable value; a missing attribute skips this
            // branch.
            mDeviceDividerColor = a.getColor(R.styleable.VZBDeviceListView_vzb_deviceListDividerColor, Color.BLACK);
        }
        if (a.hasValue(R.styleable.VZBDeviceListView_vzb_deviceListHelpButtonHorizontalPadding)) {
            helpButtonHorizontalPadding = a.getDimension(R.styleable.VZBDeviceListView_vzb_deviceListHelpButtonHorizontalPadding, 0);
        }

        // The TypedArray goes back to the system pool and must not be read after this.
        a.recycle();
    }

    // Set Corner radius to List View
    public static void setCornerRadius(ListView listView, Context context, final float radiusDP) {
        // Converts once; the outline or shape below uses this pixel value.
        final float radius = dpToPx(context, radiusDP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline is recomputed from the view's current size each time it is
                    // requested, so it follows resizes.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            };
            listView.setOutlineProvider(viewOutlineProvider);
            listView.setClipToOutline(true);
        } else {
            // Older platforms get a white rounded background instead, which replaces the list's
            // background and does not clip its children.
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(radius);
            shape.setColor(ContextCompat.getColor(context, android.R.color.white));
            listView.setBackground(shape);
        }
    }

    // Conversion from Dp to pixels
    private static float dpToPx(Context context, final float dp) {
        // Example: 8dp at density 2.625 gives 21.0px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    // Display the titleText
    public void setTitleText(String title) {
        Log.i("DeviceListBottomSheet", "Set Title Text and visible");
        mTitleView.setText(title);
        // Null or empty text hides both the title and its header container.
        mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        mHeaderTextContainer.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    // Display the SubTitle Text
    public void setSubTitleText(String subTitle) {
        mSubTitleView.setText(subTitle);
        // Null or empty text hides the subtitle.
        mSubTitleView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
    }

    // Sets the number of row items that should be visible
    public void setMaxNumberOfVisibleRow(float numberOfRowItem) {
        // Delegates to the adapter, which takes a fractional count.
        mListAdapter.setMaxNumberOfVisibleRowItems(numberOfRowItem);
    }

    // Called whenever the available devices change
    public void updateData(List<DeviceInstance> devices) {
        // The adapter owns the list contents; this view keeps no copy.
        mListAdapter.updateDeviceList(devices);
    }

    // Hide the views for header & footer dividers
    public void hideHeaderAndFooterDividers() {
        mListHeaderDividerView.setVisibility(View.GONE);
        mListFooterDividerView.setVisibility(View.GONE);
    }

    // Show header and footer dividers based on the styles
    public void showHeaderAndFooterBasedOnStyles() {
        // If the style never set a divider flag it is false, so that divider becomes GONE here.
        mListHeaderDividerView.setVisibility(stylesAllowHeaderDivider ? VISIBLE : GONE);
        mListFooterDividerView.setVisibility(stylesAllowFooterDivider ? VISIBLE : GONE);
    }

    // Sets whether or not the phone is shown in the list as a device option
    public void setShowPhoneAsOption(boolean showPhoneAsOption) {
        // Both the container and the row are toggled together.
        mPhoneViewContainer.setVisibility(
                showPhoneAsOption ? View.VISIBLE : View.GONE);
        mPhoneView.setVisibility(
                showPhoneAsOption ? View.VISIBLE : View.GONE);
    }

    // Sets the information for how the phone is seen as one of the receiver device types
    private void setPhoneViewDevice() {
        DeviceInstance localDevice;
        // The layout config decides whether the row shows the real local device, or a new instance
        // built from it whose friendly name is replaced by a generic screen-type string.
        if (BelsarioUi.getLayoutsConfig().shouldSmartPlayPhoneOptionDisplayModelInfo()) {
            localDevice = DeviceInstance.getLocalDevice();
        } else {
            localDevice = new DeviceInstance(DeviceInstance.getLocalDevice());
            localDevice.mFriendlyName = getContext().getString(R.string.vzb_local_device_screen_type);
        }
        if (null != mPhoneView) {
            mPhoneView.setDevice(localDevice);
        }
    }

    // Controls whether the parent may intercept the list's touch events
    public void interceptParentTouchEvents(final boolean intercept) {
        // Replaces any touch listener set by an earlier call.
        mListView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Let the parent intercept touch events or not, as requested.
                        v.getParent().requestDisallowInterceptTouchEvent(intercept);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The list gets the event through its own onTouchEvent, and returning true marks
                // it as consumed.
                return true;
            }
        });

    }

    // Returns the Header View
    public View getHeaderView() {
        return mHeaderView;
    }

    // Returns the List View
    public ListView getListView() {
        return mListView;
    }

    // Returns the local device view
    public DeviceListItemView getLocalDeviceView() {
        return mPhoneView;
    }

    // Get the number of list items
    public int getListItemCount() {
        return mListAdapter.getCount();
    }

    // Get the height of list view item
    public int getListViewItemHeight() {
        int listItemHeight = 0;
        // Finds the first rendered list row in this hierarchy; measure(0, 0) uses UNSPECIFIED
        // specs, so it gets the row's natural height.
        View listView = findViewById(R.id.vzb_deviceListItem_rootView);
        if (null != listView) {
            listView.measure(0, 0);
            // Takes the larger of the laid-out and measured heights, so an unlaid-out row still
            // gives a size.
            listItemHeight = Math.max(listView.getHeight(), listView.getMeasuredHeight());
        }

        if (listItemHeight == 0) {
            // With no rendered row, a temporary row styled like the local row and bound to the
            // local device is measured instead.
            DeviceListItemView listItem =
                    new DeviceListItemView(new ContextThemeWrapper(getContext(), mPhoneRowStyleRes));
            listItem.setDevice(DeviceInstance.getLocalDevice());
            listItem.measure(0, 0);
            listItemHeight = Math.max(listItem.getHeight(), listItem.getMeasuredHeight());
        }
        return listItemHeight;
    }

    // Returns the Help Button
    public Button getHelpButton() {
        return mHelpButton;
    }

    //--------------------
    // Device Click Handling
    //--------------------

    // No listener will be notified and no action taken on clicked
    // device if a newly selected device is already the cached device
    private boolean isDeviceAlreadySelected(DeviceInstance newDevice) {

        // Reads the shared selection held by the current-device model singleton.
        DeviceInstance currDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
        // Matching uses DeviceInstance.equals; with no current selection every click passes
        // through.
        if (null != currDevice && newDevice.equals(currDevice)) {
            Logger.d(LOG_TAG, "Ignoring newly selected device - already selected");
            return true;
        }

        return false;
    }

    /**
     * Single listener; setting a new one replaces the old, and null turns click forwarding off.
     */
    private OnDeviceClickListener mOnDeviceClickListener;

    public interface OnDeviceClickListener {
        void onDeviceClicked(DeviceInstance device);
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        mOnDeviceClickListener = listener;
    }

    // Add the onItemClick listener to send the items chosen back up to the parent if
    // it requested these updates
    private AdapterView.OnItemClickListener mOnScreenDeviceClickedListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The device comes from the adapter at the clicked position.
                    final DeviceInstance clickedDevice = (DeviceInstance) parent.getItemAtPosition(position);
                    // Without a listener the click is ignored and the selection check is skipped.
                    if (null != mOnDeviceClickListener) {
                        if (isDeviceAlreadySelected(clickedDevice)) return;
                        mOnDeviceClickListener.onDeviceClicked(clickedDevice);
                    }
                }
            };

    // Handle when the phone view is clicked
    private View.OnClickListener mOnPhoneClickedListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mOnDeviceClickListener) {
                        // The local row always reports the local device itself, never the renamed
                        // copy shown in the row.
                        if (isDeviceAlreadySelected(DeviceInstance.getLocalDevice())) return;
                        mOnDeviceClickListener.onDeviceClicked(DeviceInstance.getLocalDevice());
                    }
                }
            };
}
