package tv.belsario.ui.plugin.search.simple

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import kotlin.jvm.JvmOverloads
import tv.belsario.R
import tv.belsario.utils.Logger

/**
 * SearchPluginMiniView - Mini state of the search plugin
 * Shows a simple search card with a single input field
 */
class SearchPluginMiniView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var searchInput: EditText? = null

    var onSearchQueryChanged: ((String) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.search_plugin_mini_view, this, true)
        initViews()
        
        // Make the entire view clickable and focusable
        isClickable = true
        isFocusable = true
    }

    private fun initViews() {
        searchInput = findViewById(R.id.mini_view_search_input)
        
        // Handle clicks on the search input text field - expand to full view
        searchInput?.setOnClickListener {
            Logger.d("SearchPluginMiniView", "Search input clicked, expanding view")
            performClick()
        }
        
        // Handle focus changes - expand to full view when input gets focus
        searchInput?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Focus is dropped at once, so the mini input never keeps focus and only hands the
                // expansion on through performClick.
                searchInput?.clearFocus()
                Logger.d("SearchPluginMiniView", "Search input focused, expanding view")
                performClick()
            }
        }
    }
    
    /**
     * Hide the keyboard programmatically
     */
    fun hideKeyboard() {
        Logger.d("SearchPluginMiniView", "Hiding keyboard for mini view")
        // Below API level 30 nothing is hidden. A null controller is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            windowInsetsController?.hide(androidx.core.view.WindowInsetsCompat.Type.ime())
        }
    }
}
