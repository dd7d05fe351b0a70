/*
 * Reads the TV's MAC address by posting getSystemInformation with params [{}] under the cookie
 * header. A 200 reply with a matching id and no error key is searched for result[0].macAddr. When
 * the address is found, it is kept in mMACAddress and true is reported; otherwise false is
 * reported. Callers read the address through getMACAddress after the callback reports true.
 */
package tv.belsario.model.controllers.services.sonyscalarweb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Logger;

/**
 * Command to get the MAC address of the Sony TV for WOL
 */
public class GetWOLMACCommand extends ScalarCommand {
    private final String LOG_TAG = GetWOLMACCommand.class.getSimpleName();
    /**
     * Stays null until a reply supplies macAddr, and keeps its earlier value when a later reply
     * reports false.
     */
    private String mMACAddress = null;

    @Override
    protected JSONObject createJSONMessage() {

        JSONObject requestJSON = null;

        try {
            requestJSON = super.createJSONMessage();
            if (!mFailed) {
                JSONObject paramsObject = new JSONObject();

                JSONArray params = new JSONArray();
                // The method takes one empty object as its only parameter.
                params.put(0, paramsObject);

                requestJSON = addToRequest(requestJSON, ScalarCommand.GET_SYSTEM_INFO, params);
            }

        } catch (JSONException e) {
            Logger.w(LOG_TAG, "JSONException = " + e.toString());
            notifyFailure(e);
            return null;
        }

        return requestJSON;
    }

    @Override
    public void onSuccessResponse(int statusCode, Header[] headers, byte[] response) {
        super.onSuccessResponse(statusCode, headers, response);

        if (!mFailed) {
            // e.g. {"error":[403,"Forbidden"],"id":26}
            try {
                if (mResponseJSON.has("error")) {
                    Logger.v(LOG_TAG, "onSuccess: Got error");
                    mCallback.onSuccess(false);
                    return;
                }
                // grab MAC address
                if (mResponseJSON.has("result")) {
                    // looking for result[0]["macAddr"]

                    JSONArray result = mResponseJSON.getJSONArray("result");

                    if (null != result) {
                        // getJSONObject(0) throws JSONException on an empty array or a non-object
                        // element, which goes to notifyFailure instead of reporting false.
                        JSONObject jo = result.getJSONObject(0);
                        if ((null != jo) && (jo.has("macAddr"))) {
                            mMACAddress = jo.getString("macAddr");
                            Logger.v(LOG_TAG, "onSuccess: getNetworkSettings SUCCESS!");
                            mCallback.onSuccess(true);
                            return;
                        }
                    }
                }

                Logger.v(LOG_TAG, "onSuccess: unknown error!");
                mCallback.onSuccess(false);

            } catch (JSONException e) {
                e.printStackTrace();
                notifyFailure(e);
            }
        }
    }

    @Override
    public void onFailureResponse(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
        super.onFailureResponse(statusCode, headers, errorResponse, e);
        if (!mFailed) {

            // The base failure handler does not set mFailed, so a failed post reaches the callback
            // here unless an earlier step already failed.
            notifyFailure(e);
        }
    }


    /**
     * Null until a reply has supplied macAddr, so it should be read only after the callback
     * reports true.
     */
    public String getMACAddress() {
        return mMACAddress;
    }
}
