// The host app's config for one type of screen device (a "screenDevices" entry of the cloud
// config, or a targeted device of a smart-handoff campaign): which app to launch or install on
// it, how to recognise the device, and what it supports. See ConfigManager for the JSON layout.
package tv.belsario.config.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.config.controller.JSONReadHelper;

public class ScreenDeviceConfig {

    /** The whole JSON entry; callers read further keys ("controllerInfo.*") from it. */
    @NonNull public JSONObject mJson;
    /** Config name of the device type (DeviceType.mConfigName), e.g. "roku". */
    @NonNull public String mDeviceType;
    @NonNull public String mAppName;
    @NonNull public String mDialName;
    @NonNull public String mAppStoreId;
    @NonNull public String mPackageName;
    @NonNull public String mAppType;
    @NonNull public TargetAppType mTargetAppType;
    @NonNull public String mTargetAppId;
    @NonNull public String mAppStatusMethod;
    @NonNull public String mAppWakeupMethod;
    @NonNull public String mLaunchDisabledErrorMessage;
    /** property -> regex; a service or device of this type must match all of them. */
    @NonNull public ConcurrentHashMap<String, String> mFilters;
    /** Groups of filters: a service matches when it matches every filter of any one group. */
    @NonNull public ArrayList<ArrayList<ConcurrentHashMap<String, String>>> mMutuallyExclusiveFilters;
    /** Lower is preferred (cast bar's priority device). */
    public int priority;

    public ScreenDeviceConfig(@NonNull String deviceType, @NonNull JSONObject json) {
        mJson = json;
        mDeviceType = deviceType;
        mAppName = readString(json, "appName");
        mDialName = readString(json, "dialName");
        mAppStoreId = readString(json, "appStoreId");
        mPackageName = readString(json, "packageName");
        mAppType = readString(json, "appType");
        mTargetAppType = TargetAppType.RECEIVER_WITH_APPLETS.name().equals(readString(json, "targetAppType"))
                ? TargetAppType.RECEIVER_WITH_APPLETS : TargetAppType.RECEIVER;
        mTargetAppId = readString(json, "targetAppId");
        mAppStatusMethod = readString(json, "appStatusMethod");
        mAppWakeupMethod = readString(json, "appWakeupMethod");
        mLaunchDisabledErrorMessage = readString(json, "launchDisabledErrorMessage");
        mFilters = deserializeFilters(json.optJSONArray("filters"));
        mMutuallyExclusiveFilters = new ArrayList<>();
        JSONArray groups = json.optJSONArray("mutuallyExclusiveFilters");
        for (int i = 0; null != groups && i < groups.length(); i++) {
            JSONArray group = groups.optJSONArray(i);
            ArrayList<ConcurrentHashMap<String, String>> filters = new ArrayList<>();
            for (int j = 0; null != group && j < group.length(); j++) {
                JSONArray single = new JSONArray();
                single.put(group.opt(j));
                filters.add(deserializeFilters(single));
            }
            mMutuallyExclusiveFilters.add(filters);
        }
        priority = JSONReadHelper.readInteger(json, "priority").getValueOrDefault(0);
    }

    /**
     * Turns [{"property": "modelName", "matcher": "^X.*"}, ...] into a property -> matcher map.
     * Entries without both keys are left out; a null array gives an empty map.
     */
    @NonNull
    public static ConcurrentHashMap<String, String> deserializeFilters(@Nullable JSONArray filters) {
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        for (int i = 0; null != filters && i < filters.length(); i++) {
            JSONObject filter = filters.optJSONObject(i);
            String property = JSONReadHelper.readString(filter, "property").getValue();
            String matcher = JSONReadHelper.readString(filter, "matcher").getValue();
            if (null != property && null != matcher) {
                map.put(property, matcher);
            }
        }
        return map;
    }

    /** "syncInfo.method" is set. */
    public boolean hasSyncMethod() {
        return !getSyncMethod().isEmpty();
    }

    /** "syncInfo.method", or "" when unset. */
    @NonNull
    public String getSyncMethod() {
        return readString(mJson.optJSONObject("syncInfo"), "method");
    }

    /** "featuresInfo.isCCEnabled", false when unset. */
    public boolean isCCEnabled() {
        return JSONReadHelper.readBoolean(mJson.optJSONObject("featuresInfo"), "isCCEnabled")
                .getValueOrDefault(false);
    }

    /**
     * "featuresInfo.isAudioTrackEnabled" for on-demand video, "featuresInfo.isLiveAudioTrackEnabled"
     * for live video; false when unset.
     */
    public boolean isAudioTrackEnabled(boolean isLive) {
        String key = isLive ? "isLiveAudioTrackEnabled" : "isAudioTrackEnabled";
        return JSONReadHelper.readBoolean(mJson.optJSONObject("featuresInfo"), key)
                .getValueOrDefault(false);
    }

    @NonNull
    private static String readString(@Nullable JSONObject json, @NonNull String key) {
        return JSONReadHelper.readString(json, key).getValueOrDefault("");
    }

    @Override
    public String toString() {
        return "ScreenDeviceConfig(" + mDeviceType + ", app=" + mAppName + ", dialName=" + mDialName
                + ", appStoreId=" + mAppStoreId + ", targetAppId=" + mTargetAppId + ")";
    }
}
