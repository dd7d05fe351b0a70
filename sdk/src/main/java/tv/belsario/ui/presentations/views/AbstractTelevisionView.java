// Base of the SDK's television illustrations: holds the connection state the drawing shows and
// calls the subclass's hook for each state; subclasses draw the set, its icon and its poster.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.ColorRes;

import tv.belsario.utils.ICommandCallback;

/**
 * Turns changes of the shown connection state into calls of subclass drawing hooks. Subclasses
 * supply the set, its icon and its poster. Callers drive it only through setState.
 */
public abstract class AbstractTelevisionView extends FrameLayout {

    public enum State {
        DEFAULT,
        POWERING_ON,
        CONNECTING_TO_DEVICE,
        CONNECTED_TO_DEVICE
    }

    /**
     * The view starts at DEFAULT without any hook running. A first setState(DEFAULT) returns
     * early, so the default look comes from the subclass's own setup until the state moves away
     * and back.
     */
    protected State state = State.DEFAULT;

    public AbstractTelevisionView(Context context) {
        super(context);
    }

    public AbstractTelevisionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractTelevisionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbstractTelevisionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Moves the drawing to the given state; setting the current state again does nothing.
     */
    public void setState(State newState) {
        // Repeated calls with an unchanged state, such as several CONNECTING_TO_DEVICE updates in
        // a row, run the hook only once.
        if (state == newState) {
            return;
        }
        // The field is updated before the hook runs, so a hook that reads state sees the new
        // value.
        state = newState;
        switch (newState) {
            case POWERING_ON:
                setPoweringOnState();
                break;
            case CONNECTING_TO_DEVICE:
                setConnectingToDeviceState();
                break;
            case CONNECTED_TO_DEVICE:
                setConnectedToDeviceState();
                break;
            // Among the enum constants, only DEFAULT reaches this branch.
            default:
                setDefaultState();
                break;
        }
    }

    public abstract void setTelevisionPosterImage(String url);

    public abstract void setTelevisionPosterImage(String url, ICommandCallback<Boolean> callback);

    public abstract void setTelevisionPosterImage(Drawable drawable);

    public abstract void setTelevisionIcon(Drawable icon);

    public abstract void setTelevisionIcon(Drawable icon, @ColorRes int color);

    public abstract void setTelevisionIcon(Drawable icon, @ColorRes int color, float alpha);

    public abstract void setBelsarioIconAsOverlay();

    /**
     * Each of these hooks is called only from setState, once per actual change of state.
     */
    protected abstract void setDefaultState();

    protected abstract void setPoweringOnState();

    protected abstract void setConnectingToDeviceState();

    protected abstract void setConnectedToDeviceState();
}
