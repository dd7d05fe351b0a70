/*
 * Inflates the mini remote layout into this frame and forwards taps on its inner button as clicks
 * on the frame itself. This lets a single listener set on the frame, as TVRemotePlugin does,
 * receive taps that land on the button.
 */
package tv.belsario.ui.plugin.tvRemote

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import kotlin.jvm.JvmOverloads
import tv.belsario.R
import tv.belsario.ui.presentations.views.BelsarioImageView
import tv.belsario.utils.Logger

class TVRemotePluginMiniView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    
    companion object {
        private const val TAG = "TVRemotePluginMiniView"
    }
    
    private var tvRemoteButton: BelsarioImageView? = null
    
    init {
        LayoutInflater.from(context).inflate(R.layout.tv_remote_plugin_mini_view, this)
        initViews()
    }
    
    private fun initViews() {
        tvRemoteButton = findViewById(R.id.tv_remote_mini_btn)
        
        tvRemoteButton?.setOnClickListener {
            Logger.d(TAG, "TV remote mini button clicked, expanding view")
            // Without this forwarding, the button would consume the tap and the frame's own
            // listener would never fire.
            performClick()  // Forward the tap to this view's own click listener
        }
    }
}
