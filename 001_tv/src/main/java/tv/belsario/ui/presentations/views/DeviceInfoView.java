package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.sdkutils.UiUtils;
import tv.belsario.utils.Logger;

/**
 * Device view that shows information about a device in a user friendly manner.
 */
public class DeviceInfoView extends FrameLayout {

  /**
   * Source-only marker with no value list, so nothing checks that an annotated int is one of the
   * LAYOUT_ constants.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface LayoutStyle {

  }

  // name only
  public static final int LAYOUT_NAME_ONLY = 0;
  // name and type
  public static final int LAYOUT_NAME_AND_TYPE = 1;
  // icon and name
  public static final int LAYOUT_ICON_AND_NAME = 2;
  // icon, name and type
  public static final int LAYOUT_ICON_NAME_AND_TYPE = 3;
  // icon only
  public static final int LAYOUT_ICON_ONLY = 4;

  // generic device icon
  public static final int ICON_STYLE_GENERIC = 0;
  // device based icon
  public static final int ICON_STYLE_DEVICE = 1;

  /**
   * These defaults apply when neither XML nor the style sets the attribute.
   */
  private @DeviceInfoView.LayoutStyle int layoutStyle = LAYOUT_ICON_AND_NAME;
  private int iconStyle = ICON_STYLE_DEVICE;

  // instance references
  private SquareImageView iconView;
  private ViewGroup textContainer;
  private BelsarioTextView friendlyNameView;
  private BelsarioTextView deviceTypeView;

  private int iconColor = 0;
  private Drawable genericIcon;
  private DeviceInstance device;
  private float textContainerLeftMargin = 0.0f;
  private float genericIconLeftMargin = 0.0f;

  public DeviceInfoView(Context context) {
    this(context, null);
  }

  public DeviceInfoView(Context context, AttributeSet attrs) {
    // Passing a theme attribute lets a theme style every instance through vzb_deviceInfoViewStyle.
    this(context, attrs, R.attr.vzb_deviceInfoViewStyle);
  }

  public DeviceInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // initialize the layout and read attributes
    initView(context, attrs, defStyleAttr, 0);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public DeviceInfoView(
          Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    // initialize the layout and read attributes
    initView(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Initialize the layout and read view attributes. In edit mode the layout
   * style is applied and sample content is shown.
   *
   * @param context      Context
   * @param attrs        View attributes from constructor
   * @param defStyleAttr Default style attribute from constructor.
   * @param defStyleRes  Default theme resource identifier.
   */
  private void initView(Context context, AttributeSet attrs, int defStyleAttr,
          int defStyleRes) {
    // Inflates straight into this FrameLayout. The lookups below depend on it.
    LayoutInflater.from(getContext()).inflate(R.layout.vzb_view_device_info, this);
    iconView = findViewById(R.id.deviceinfo_icon);
    textContainer = findViewById(R.id.deviceinfo_text_container);
    friendlyNameView = findViewById(R.id.deviceinfo_friendly_name);
    deviceTypeView = findViewById(R.id.deviceinfo_device_type);

    // Comes after the lookups because it may change iconView's layout params.
    readAttributes(context, attrs, defStyleAttr, defStyleRes);

    // show view in sane states when in edit mode
    if (isInEditMode()) {
      applyLayoutStyle();
      iconView.setImageDrawable(
              ContextCompat.getDrawable(getContext(), R.drawable.vzb_ic_roku_active));
      friendlyNameView.setText("Roku device");
      return;
    }
  }

  /**
   * Read attributes from the view and perform some initialization.
   *
   * @param context      Context obtained from constructor.
   * @param attrs        View attributes from constructor
   * @param defStyleAttr Default style attribute from constructor.
   * @param defStyleRes  Default style resource identifier (could be 0)
   */
  private void readAttributes(Context context, AttributeSet attrs,
          int defStyleAttr, int defStyleRes) {
    // Values resolve from attrs first, then defStyleAttr, then defStyleRes. The array must be
    // recycled after the last read.
    final TypedArray sets = context.getTheme().obtainStyledAttributes(
            attrs, R.styleable.VZBDeviceInfoView, defStyleAttr, defStyleRes);
    final int count = sets.getIndexCount();
    // Visits only attributes that actually resolved, so unset ones keep the field defaults.
    for (int i = 0; i < count; i++) {
      final int index = sets.getIndex(i);
      if (R.styleable.VZBDeviceInfoView_vzb_layoutStyle == index) {
        layoutStyle = sets.getInt(index, LAYOUT_ICON_AND_NAME);
      }
      else if (R.styleable.VZBDeviceInfoView_vzb_iconStyle == index) {
        iconStyle = sets.getInt(index, ICON_STYLE_DEVICE);
      }
      else if (R.styleable.VZBDeviceInfoView_vzb_genericDeviceIcon == index) {
        // genericIcon is assigned only here, so it stays null unless this attribute resolves.
        // Wrapping lets DrawableCompat tint it on every API level.
        genericIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(),
                sets.getResourceId(index,
                        R.drawable.vzb_ic_media_route_on_mono_dark)));
      }
      else if (R.styleable.VZBDeviceInfoView_vzb_deviceIconColor == index) {
        // A color of 0 (fully transparent) means no tint in updateIcon.
        iconColor = sets.getColor(index, 0xFFFFFFFF);
      } else if (R.styleable.VZBDeviceInfoView_vzb_genericDeviceIconLeftMargin == index) {
        genericIconLeftMargin = sets.getDimension(index, 0f);
      } else if (R.styleable.VZBDeviceInfoView_vzb_textContainerLeftMarginForTextOnlyTypes == index) {
        textContainerLeftMargin = sets.getDimension(index, 0f);
      }
    }
    // Applied once, at inflation. The cast requires iconView's parent to be a LinearLayout.
    if (iconStyle == ICON_STYLE_GENERIC) {
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
      layoutParams.leftMargin = (int) genericIconLeftMargin;
    }
    sets.recycle();
  }

  /**
   * Apply layout style to this view
   */
  private void applyLayoutStyle() {

    // Each case sets all three visibilities, so switching styles leaves none stale. Values outside
    // 0..4 change nothing.
    switch (layoutStyle) {
      case LAYOUT_NAME_ONLY:
        // icon is gone
        iconView.setVisibility(View.GONE);
        friendlyNameView.setVisibility(View.VISIBLE);
        // device type is gone
        deviceTypeView.setVisibility(View.GONE);

        // Only the text-only styles set this margin. Icon styles keep whatever margin is already
        // there.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textContainer.getLayoutParams();
        layoutParams.leftMargin = (int) textContainerLeftMargin;
        break;
      case LAYOUT_NAME_AND_TYPE:
        // icon is gone
        iconView.setVisibility(View.GONE);
        friendlyNameView.setVisibility(View.VISIBLE);
        deviceTypeView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams nameAndTypeParams = (LinearLayout.LayoutParams) textContainer.getLayoutParams();
        nameAndTypeParams.leftMargin = (int) textContainerLeftMargin;
        break;
      case LAYOUT_ICON_AND_NAME:
        iconView.setVisibility(View.VISIBLE);
        friendlyNameView.setVisibility(View.VISIBLE);
        // device type is gone
        deviceTypeView.setVisibility(View.GONE);
        break;
      case LAYOUT_ICON_NAME_AND_TYPE:
        iconView.setVisibility(View.VISIBLE);
        friendlyNameView.setVisibility(View.VISIBLE);
        deviceTypeView.setVisibility(View.VISIBLE);
        break;
      case LAYOUT_ICON_ONLY:
        iconView.setVisibility(View.VISIBLE);
        // name and device type are gone
        friendlyNameView.setVisibility(View.GONE);
        deviceTypeView.setVisibility(View.GONE);
        // Gravity is never reset by the other cases, so the container stays centered if the style
        // later changes.
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) ((LinearLayout) findViewById(R.id.deviceinfo_container)).getLayoutParams();
        containerParams.gravity = Gravity.CENTER;

    }
  }

  /**
   * Update icon to the set icon style
   */
  private void updateIcon() {
    // Any value other than ICON_STYLE_GENERIC uses the per-device resource.
    if (iconStyle != ICON_STYLE_GENERIC) {
      iconView.setImageDrawable(
              ContextCompat.getDrawable(getContext(),
                      UiUtils.getDeviceInstanceThumbnailResource(device)));
    }
    else {

      if (iconColor != 0 && genericIcon != null) {
        DrawableCompat.setTint(genericIcon, iconColor);
      }
      iconView.setImageDrawable(genericIcon);
    }
  }

  /**
   * Scales a square icon from its current laid-out height. For example, height 96 with multiplier
   * 1.5 gives 144. Before layout the height is 0. The drawable must be a BitmapDrawable, or the
   * cast throws. A bitmap side that truncates to 0 makes createScaledBitmap throw.
   */
  public void resizeDeviceIcon(float multiplier) {
    int origHeight = iconView.getHeight();
    int origWidth = iconView.getWidth();
    int newHeight = (int) (origHeight * multiplier);
    int newWidth = (int) (origHeight * multiplier);
    iconView.getLayoutParams().height = newHeight;
    iconView.getLayoutParams().width = newHeight;

    Logger.v("DeviceInfoView", String.format("resizing device icon " +
            "from H-W %d, %d to %d %d", origHeight, origWidth, newHeight, newWidth));

    Drawable drawable = iconView.getDrawable();
    Bitmap bm = ((BitmapDrawable) drawable).getBitmap();

    //Create the new bitmap scaled to new height and width
    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm,
            (int) (bm.getHeight() * multiplier),
            (int) (bm.getHeight() * multiplier), false);
    iconView.setImageBitmap(scaledBitmap);
  }

  /**
   * Set the device the view should represent.
   *
   * @param device device
   */
  public void setDevice(DeviceInstance device) {
    // device must be non-null. The layout style is applied before the icon and text, which read
    // from device.
    this.device = device;

    // Update UI
    applyLayoutStyle();
    updateIcon();
    friendlyNameView.setText(this.device.mFriendlyName);
    deviceTypeView.setText(this.device.getDeviceType().mDeviceName);
  }
}
