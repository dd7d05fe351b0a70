// Result of the smart help checkers: whether the check succeeded and what it found (a
// DeviceInstance for smart install, a campaign for smart handoff).
package tv.belsario.utils;

public class SuccessBlock {

    private final boolean mSuccessStatus;
    private final Object mInfo;

    public SuccessBlock(boolean successStatus, Object info) {
        mSuccessStatus = successStatus;
        mInfo = info;
    }

    public boolean isSuccessStatus() {
        return mSuccessStatus;
    }

    public Object getInfo() {
        return mInfo;
    }
}
