// Round progress spinner of the SDK: a ProgressBar that spins while indeterminate and otherwise
// fills a ring as progress over a maximum is reported.
package tv.belsario.ui.presentations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import tv.belsario.R;

public class BelsarioProgressSpinner extends ProgressBar {

    public BelsarioProgressSpinner(Context context) {
        this(context, null);
    }

    public BelsarioProgressSpinner(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsarioProgressSpinner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A style or theme may bring its own drawables; the SDK's rings fill in what is missing.
        if (null == getProgressDrawable()) {
            setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.vzb_progress_spinner_ring));
        }
        if (null == getIndeterminateDrawable()) {
            setIndeterminateDrawable(ContextCompat.getDrawable(context, R.drawable.vzb_progress_spinner_indeterminate));
        }
    }

    /**
     * Shows progress out of max on the ring (for example 12 of 30 fills 40% of it).
     */
    public void updateProgress(int progress, int max) {
        setMax(max);
        setProgress(progress);
    }
}
