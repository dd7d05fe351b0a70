// Stand-in for Google Play services' com.google.android.gms.common.api.Status (play-services-base,
// served by no registry here): outcome of a Play services call, code 0 meaning success.
package com.google.android.gms.common.api;

public class Status {

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }
}
