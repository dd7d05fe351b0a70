// Stand-in for the MediaRouter route provider that Google Play services registers for Cast: it
// publishes a route for each of its CastTvs, with the device in the route's extras (as CastDevice
// reads them) and, as control categories, the Cast categories that MediaRouter's discovery request
// asks for (a Cast device can be asked to launch any receiver app). Add it with
// MediaRouter.getInstance(context).addProvider(provider).
package tv.belsario.stubs.tv;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;

import java.util.Arrays;
import java.util.List;

public class CastRouteProvider extends MediaRouteProvider {

    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private final List<CastTv> mTvs;

    public CastRouteProvider(Context context, CastTv... tvs) {
        super(context);
        mTvs = Arrays.asList(tvs);
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        IntentFilter filter = new IntentFilter();
        for (String category : null != request ? request.getSelector().getControlCategories() : Arrays.<String>asList()) {
            if (category.startsWith(CATEGORY_CAST)) {
                filter.addCategory(category);
            }
        }
        MediaRouteProviderDescriptor.Builder descriptor = new MediaRouteProviderDescriptor.Builder();
        for (CastTv tv : mTvs) {
            Bundle castDevice = new Bundle();
            castDevice.putString("deviceId", tv.getDeviceId());
            castDevice.putString("friendlyName", tv.getName());
            castDevice.putString("modelName", tv.getModelName());
            castDevice.putString("deviceVersion", "1");
            castDevice.putString("hostAddress", tv.getIp());
            castDevice.putInt("servicePort", CastTv.PORT);
            Bundle extras = new Bundle();
            extras.putBundle("com.google.android.gms.cast.EXTRA_CAST_DEVICE", castDevice);
            descriptor.addRoute(new MediaRouteDescriptor.Builder(tv.getDeviceId(), tv.getName())
                    .addControlFilter(filter)
                    .setExtras(extras)
                    .build());
        }
        setDescriptor(descriptor.build());
    }
}
