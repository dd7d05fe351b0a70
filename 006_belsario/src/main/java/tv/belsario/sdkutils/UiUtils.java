/*
 * Static helpers with no shared mutable state, grouped by task. resolveColorFromAttr and
 * resolveAlphaFromAttr read values from the context's theme, and the tintDrawable overloads apply
 * those values to a drawable. The two getImageAsync overloads first look up ImageCache's memory
 * cache by URL, and on a miss fetch the bytes through AsyncHttp, decode them and store the result
 * under the same URL, so a later call with that URL skips the network. Further helpers map a
 * DeviceInstance to drawable or color resources, read orientation and screen size from the
 * configuration, and capture an activity's content view into a bitmap.
 */
package tv.belsario.sdkutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

import tv.belsario.R;
import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class UiUtils {

	private static final String LOG_TAG = UiUtils.class.getSimpleName();

	// A generally good dimension for down-sampling images
	public static final int DEFAULT_SAMPLE_DIMEN = 300;

	/**
	 * Tint drawable with a color attribute referenced in the current theme.
	 */
	public static void tintDrawable(Context ctx, Drawable d, int colorAttrId) {
		// mutate() gives this drawable its own state, so the color filter does not tint other
		// drawables loaded from the same resource. SRC_ATOP paints the color only over the
		// drawable's existing opaque pixels, which keeps its shape.
		d.mutate().setColorFilter(
				resolveColorFromAttr(ctx, colorAttrId),
				PorterDuff.Mode.SRC_ATOP
		);
	}

	public static void tintDrawable(Context ctx, Drawable d, int colorAttrId, int alphaAttrId) {

		int colorInt = resolveColorFromAttr(ctx, colorAttrId);
		// Drawable alpha runs from 0 to 255, and a missing attribute yields 0, which makes the
		// drawable fully transparent.
		int alpha = resolveAlphaFromAttr(ctx, alphaAttrId);

		d.mutate().setColorFilter(colorInt, PorterDuff.Mode.SRC_ATOP);

		// Calling mutate() again on a drawable that is already mutated returns the same instance,
		// so the filter and the alpha land on one object.
		d.mutate().setAlpha(alpha);

		Logger.v(LOG_TAG, "TINTING DRAWABLE - COLOR =" + colorInt + " ALPHA = " + alpha);

	}

	public static int resolveColorFromAttr(Context ctx, int attrId) {
		TypedValue tv = new TypedValue();
		// The boolean result is ignored, so if the theme lacks the attribute, tv.data keeps its
		// initial 0 and that value is returned as the color.
		ctx.getTheme().resolveAttribute(attrId, tv, true);
		return tv.data;
	}

	public static Drawable resolveDrawableFromAttr(Context ctx, int attrId) {

		int[] attribute = new int[] { attrId };
		// The single-element array means index 0 of the TypedArray is the requested attribute. The
		// array must be recycled once the value has been read, and the next two helpers follow the
		// same pattern.
		TypedArray array = ctx.getTheme().obtainStyledAttributes(attribute);
		Drawable drawable = array.getDrawable(0);
		array.recycle();
		return drawable;

	}

	public static int resolveAlphaFromAttr(Context ctx, int attrId) {

		int[] attribute = new int[] { attrId };
		TypedArray array = ctx.getTheme().obtainStyledAttributes(attribute);
		// If the attribute is absent or has no integer value, the default of 0 is returned.
		int alpha = array.getInteger(0, 0);
		array.recycle();
		return alpha;

	}

	public static boolean resolveBooleanFromAttr(Context ctx, int attrId) {
		int[] attribute = new int[] { attrId };
		TypedArray array = ctx.getTheme().obtainStyledAttributes(attribute);
		// If the attribute is absent, the default of false is returned.
		boolean value = array.getBoolean(0, false);
		array.recycle();
		return value;
	}

	public static Bitmap convertDrawableToBitmap(Context ctx, int drawableId) {

		try {
			Drawable drawable = ContextCompat.getDrawable(ctx, drawableId);
			// A BitmapDrawable already holds a bitmap, so that bitmap is returned directly rather
			// than decoded again.
			if (drawable instanceof BitmapDrawable) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
			// Other drawable types fall back to decoding the raw resource, and BitmapFactory
			// returns null when the resource is not a decodable image. Exceptions, such as a
			// missing resource id, are logged and also give null.
			return BitmapFactory.decodeResource(ctx.getResources(), drawableId);
		} catch (Exception e) {
			Logger.e(LOG_TAG, "Error converting drawable to bitmap", e);
		}

		return null;
	}

	public static void getImageAsync(final ImageView v, final String url) {

		// A cache hit sets the image on the calling thread and returns before any request is made.
		Bitmap bitmap = ImageCache.getInstance().getBitmapFromMemCache(url);
		if (null != bitmap) {
			v.setImageBitmap(bitmap);
			return;
		}

		HashMap<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Accept", "image/*");

		AsyncHttp.getInstance().get(url, requestHeaders, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,
											byte[] binaryData) {
				try {
					Logger.d(LOG_TAG, "Setting image view");

					// DEFAULT_SAMPLE_DIMEN is passed as both the target width and the target
					// height. The bitmap is cached before it is shown, and any exception from
					// decoding, caching or setting is only printed, leaving the view as it was.
					Bitmap bm = BitmapHelper.decodeSampledBitmapFromByteArray(binaryData,
							DEFAULT_SAMPLE_DIMEN, DEFAULT_SAMPLE_DIMEN);
					ImageCache.getInstance().addBitmapToMemoryCache(url, bm);
					v.setImageBitmap(bm);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] binaryData, Throwable error) {
				// A failed fetch is only logged, so the view keeps whatever image it had before.
				Logger.d(LOG_TAG, "failed to fetch image: " + error);
			}

		});
	}

	public static void getImageAsync(final String url, final ICommandCallback<Bitmap> callback) {

		// On a cache hit the callback is invoked synchronously and without a null check, so the
		// callback must be non-null whenever the URL is already cached.
		Bitmap bitmap = ImageCache.getInstance().getBitmapFromMemCache(url);
		if (null != bitmap) {
			callback.onSuccess(bitmap);
			return;
		}

		HashMap<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Accept", "image/*");

		AsyncHttp.getInstance().get(url, requestHeaders, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] byteResponse) {

				try {
					Logger.d(LOG_TAG, "fetched image!");
					Bitmap bm = BitmapHelper.decodeSampledBitmapFromByteArray(byteResponse,
							DEFAULT_SAMPLE_DIMEN, DEFAULT_SAMPLE_DIMEN);
					ImageCache.getInstance().addBitmapToMemoryCache(url, bm);
					if (null != callback) {
						callback.onSuccess(bm);
					}
				} catch (Exception e) {
					if (null != callback) {
						// Decode or cache exceptions are reported through the callback as a
						// GENERIC_ERROR carrying the exception's message.
						callback.onFailure(BelsarioError.newError("GENERIC_ERROR", e.getLocalizedMessage()));
					}
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] byteResponse, Throwable error) {
				Logger.d(LOG_TAG, "failed to fetch image: " + error);
				if (null != callback) {
					// The error can be null, in which case a fixed message takes its place.
					String message = (null != error ? error.getLocalizedMessage() : "Unknown error getting Image Async");
					callback.onFailure(BelsarioError.newError("GENERIC_ERROR", message));
				}
			}
		});

	}

	/**
	 * percentAlpha is a fraction from 0.0 to 1.0 that is scaled to the 0–255 alpha range. For
	 * example, 0.5 gives 127.5, and the cast truncates that to 127. The red, green and blue
	 * channels are kept, and the old alpha is discarded.
	 */
	public static int alphaColor(double percentAlpha, int oldColor) {

		double alpha = 255 * percentAlpha;
		
		return Color.argb((int) alpha, Color.red(oldColor), Color.green(oldColor), Color.blue(oldColor) );
		
	}

	public static int getDeviceInstanceThumbnailResource(DeviceInstance device) {

		// Starts from the default logo, which types outside the switch also fall back to.
		int thumbnailImageID = R.drawable.vzb_belsario_logo;

		// The model name is lowercased and checked with contains(), so mModelName must be non-null
		// for the branches that read it. isOn() chooses between the active and inactive icon in
		// every branch except ANDROID.
		switch (device.getDeviceType()) {
			case TEST_DEVICE:
			case ROKU:
				// "stick" is tested before "tcl", so a model name containing both gets the stick
				// icon.
				if (device.mModelName.toLowerCase().contains("stick")) {
					if (device.isOn())
						thumbnailImageID = R.drawable.vzb_ic_roku_stick_active;
					else
						thumbnailImageID = R.drawable.vzb_ic_roku_stick_inactive;
				} else if (device.mModelName.toLowerCase().contains("tcl")) {
					if (device.isOn())
						thumbnailImageID = R.drawable.vzb_ic_tcl_active;
					else
						thumbnailImageID = R.drawable.vzb_ic_tcl_inactive;
				} else {
					if (device.isOn())
						thumbnailImageID = R.drawable.vzb_ic_roku_active;
					else
						thumbnailImageID = R.drawable.vzb_ic_roku_inactive;
				}
				break;
			case FIRETV:
				if (device.mModelName.toLowerCase().contains("stick")) {
					if (device.isOn())
						thumbnailImageID = R.drawable.vzb_ic_firetv_stick_active;
					else
						thumbnailImageID = R.drawable.vzb_ic_firetv_stick_inactive;
				} else {
					if (device.isOn())
						thumbnailImageID = R.drawable.vzb_ic_firetv_active;
					else
						thumbnailImageID = R.drawable.vzb_ic_firetv_inactive;
				}
				break;
			case CHROMECAST:
				// Any Chromecast model whose name lacks "nexus" gets the generic cast icon.
				if (device.mModelName.toLowerCase().contains("nexus")) {
					if (device.isOn())
						thumbnailImageID = R.drawable.vzb_ic_nexus_active;
					else
						thumbnailImageID = R.drawable.vzb_ic_nexus_inactive;
				} else {
					if (device.isOn())
						thumbnailImageID = R.drawable.vzb_ic_googlecast_active;
					else
						thumbnailImageID = R.drawable.vzb_ic_googlecast_inactive;
				}
				break;
			case LG_NETCAST:
			case LG_WEBOS:
				if (device.isOn())
					thumbnailImageID = R.drawable.vzb_ic_lg_active;
				else
					thumbnailImageID = R.drawable.vzb_ic_lg_inactive;
				break;
			case SAMSUNGTV_SMART:
				if (device.isOn())
					thumbnailImageID = R.drawable.vzb_ic_samsung_active;
				else
					thumbnailImageID = R.drawable.vzb_ic_samsung_inactive;
				break;
			// Tizen models use the same icons as the SAMSUNGTV_SMART case.
			case SAMSUNGTV_TIZEN:
				if (device.isOn())
					thumbnailImageID = R.drawable.vzb_ic_samsung_active;
				else
					thumbnailImageID = R.drawable.vzb_ic_samsung_inactive;
				break;
			case SONY_BDP:
				if (device.isOn())
					thumbnailImageID = R.drawable.vzb_ic_sony_bdp_active;
				else
					thumbnailImageID = R.drawable.vzb_ic_sony_bdp_inactive;
				break;
			case SONYTV_2014:
			case SONY_ANDROID_TV:
				if (device.isOn())
					thumbnailImageID = R.drawable.vzb_ic_sony_active;
				else
					thumbnailImageID = R.drawable.vzb_ic_sony_inactive;
				break;
			case VIZIO:
			case VIZIO_SMARTCAST:
				if (device.isOn())
					thumbnailImageID = R.drawable.vzb_ic_vizio_active;
				else
					thumbnailImageID = R.drawable.vzb_ic_vizio_inactive;
				break;
			case XBOX_ONE:
				if (device.isOn())
					thumbnailImageID = R.drawable.vzb_ic_xbox_one_active;
				else
					thumbnailImageID = R.drawable.vzb_ic_xbox_one_inactive;
				break;
			case ANDROID:
				// Phones always get the same icon, whatever their power state.
				thumbnailImageID = R.drawable.vzb_ic_phone;
				break;
			default:
				thumbnailImageID = R.drawable.vzb_belsario_logo;
				break;
		}

		return thumbnailImageID;

	}

	@ColorRes
	public static int getDeviceSelectorColor(DeviceInstance device) {

		// Types without a case of their own fall through to the phone selector, including
		// TEST_DEVICE, which shares the Roku thumbnail above but not the Roku color; Sony TVs,
		// Vizio and Xbox fall through as well.
		int colorSelectorID = R.color.vzb_device_phone_selector;

		switch (device.getDeviceType()) {
			case ROKU:
				colorSelectorID = R.color.vzb_device_roku_selector;
				break;
			case FIRETV:
				colorSelectorID = R.color.vzb_device_firetv_selector;
				break;
			case CHROMECAST:
				colorSelectorID = R.color.vzb_device_chromecast_selector;
				break;
			case LG_NETCAST:
			case LG_WEBOS:
				colorSelectorID = R.color.vzb_device_lg_selector;
				break;
			case SAMSUNGTV_SMART:
			case SAMSUNGTV_TIZEN:
				colorSelectorID = R.color.vzb_device_samsung_selector;
				break;
			case SONY_BDP:
				colorSelectorID = R.color.vzb_device_sony_bdp_selector;
				break;
			default:
				colorSelectorID = R.color.vzb_device_phone_selector;
				break;
		}

		return colorSelectorID;

	}

	public static boolean isPortrait(Context context) {

		if (null != context) {
			// An undefined orientation makes both isPortrait and isLandscape return false.
			int orientation = context.getResources().getConfiguration().orientation;
			return orientation == Configuration.ORIENTATION_PORTRAIT;
		} else {
			return false;
		}

	}

	public static boolean isLandscape(Context context) {

		if (null != context) {
			int orientation = context.getResources().getConfiguration().orientation;
			return orientation == Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return false;
		}

	}

	public static boolean isPhone(Context context) {

		if (null != context) {
			int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
			// The threshold is 600dp on the smallest screen width: 599 counts as a phone and 600
			// as a tablet. A null context makes both isPhone and isTablet return false, so they
			// are not strict opposites.
			return smallestScreenWidthDp < 600;
		} else {
			return false;
		}

	}

	public static boolean isTablet(Context context) {

		if (null != context) {
			int smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
			return smallestScreenWidthDp >= 600;
		} else {
			return false;
		}

	}

	/**
	 * Capture a view hierarchy (including view state content) as a bitmap for
	 * the provided activity.
	 * <br><br>
	 * Will only do so if the provided activity is non-null; if it
	 * is null, <code>null</code> is returned.
	 *
	 * @param activity The activity to capture a view hierarchy bitmap from.
	 * @return A view hierarchy bitmap from the provided activity. If the activity is
	 * null, <code>null</code> is returned.
	 */
	@Nullable
	public static Bitmap captureViewHierarchy(@Nullable Activity activity) {
		Bitmap bitmap = null;

		if (null != activity) {
			View screenView = activity.getWindow().getDecorView().getRootView();
			// Only the android.R.id.content subtree is captured, which leaves out the window decor
			// such as the status bar area.
			View contentView = screenView.findViewById(android.R.id.content);
			// The drawing cache is enabled only for the capture and disabled again straight after
			// the bitmap is created. Measuring with UNSPECIFIED lets the view report its preferred
			// size before the cache is read.
			contentView.setDrawingCacheEnabled(true);
			contentView.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);
			bitmap = Bitmap.createBitmap(contentView.getDrawingCache());
			contentView.setDrawingCacheEnabled(false);
		}

		return bitmap;
	}

}
