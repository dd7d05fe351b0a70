/*
 * Shows the expanded search panel, made of a text input, a search icon, a directional pad and a
 * back button, all inflated from one layout into this vertical LinearLayout. Typed text flows
 * through a TextWatcher that tints the icon and passes each new query to onSearchQueryChanged. The
 * currentQuery field is shared with updateSearchQuery, so text set from outside is not reported
 * back as a user change. Showing the keyboard may wait for window focus through a single pending
 * listener, which is dropped when the view detaches, along with hiding the keyboard.
 */
package tv.belsario.ui.plugin.search.simple

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import kotlin.jvm.JvmOverloads
import org.json.JSONObject
import tv.belsario.R
import tv.belsario.api.BelsarioContext
import tv.belsario.ui.presentations.views.DPadView
import tv.belsario.ui.presentations.views.BelsarioImageView

/**
 * SearchPluginFullView - Full spread state of the search plugin
 * Shows a search input field together with a directional pad and a back button
 */
class SearchPluginFullView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "SearchPluginFullView"
    }

    private var searchInput: EditText? = null
    private var searchInputSearchIcon: BelsarioImageView? = null
    private var searchContainer: LinearLayout? = null
    private var dpadView: DPadView? = null
    private var backButton: AppCompatImageButton? = null
    private var currentQuery = ""
    private var pendingFocusListener: android.view.ViewTreeObserver.OnWindowFocusChangeListener? = null

    var onSearchQueryChanged: ((String) -> Unit)? = null

    init {
        orientation = VERTICAL
        // With attachToRoot true, the layout's children become children of this view, which must
        // happen before initViews looks them up by id.
        LayoutInflater.from(context).inflate(R.layout.search_plugin_full_view, this, true)
        initViews()
        // This runs after initViews because backButton stays null until initViews assigns it, and
        // the safe call would then attach no listener.
        setupBackButton()
    }

    private fun setupBackButton() {
        backButton?.setOnClickListener {
            Log.d(TAG, "Back button clicked")
            // Send dpad back event
            sendDPadEvent("BACK")
        }
    }

    /**
     * Back is sent as a dpad event through the plugin manager, under the same "tv.belsario.dpad"
     * event name as a direction.
     */
    private fun sendDPadEvent(directionName: String) {
        val pluginManager = BelsarioContext.getInstance().pluginManager
        // The payload is a single field, for example {"direction":"BACK"}.
        val dpadEventData = JSONObject().apply {
            put("direction", directionName)
        }
        pluginManager.sendEvent("tv.belsario.dpad", dpadEventData)
    }

    private fun initViews() {
        searchInput = findViewById(R.id.full_view_search_input)
        searchInputSearchIcon = findViewById(R.id.search_input_search_icon)
        searchContainer = findViewById(R.id.search_container)
        dpadView = findViewById(R.id.dpad_view)
        backButton = findViewById(R.id.back_button)

        searchInput?.apply {
            addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Dynamically set the color of the search icon based on the query
                    val color = when (s.isNullOrEmpty()) {
                        true -> Color.parseColor("#6B5B91")
                        else -> Color.parseColor("#E6E6E6")
                    }
                    searchInputSearchIcon?.setTint(color)
                }
                override fun afterTextChanged(s: Editable?) {
                    Log.d(TAG, "Search input changed: ${s?.toString()}")
                    s?.toString()?.let { query ->
                        if (query != currentQuery) {
                            onSearchQueryChanged?.invoke(query)
                            currentQuery = query
                        }
                    }
                }
            })
        }
    }

    /**
     * Request focus for the search input and properly show the keyboard
     * This method handles the case where the view may not have window focus yet
     */
    fun requestFocusAndShowKeyboard() {
        searchInput?.let { input ->
            if (hasWindowFocus()) {
                showKeyboardImmediate(input)
            } else {
                // Wait for window focus before showing keyboard
                removePendingFocusListener()
                val listener = object : android.view.ViewTreeObserver.OnWindowFocusChangeListener {
                    override fun onWindowFocusChanged(hasFocus: Boolean) {
                        Log.d(TAG, "Window focus changed: $hasFocus")
                        if (hasFocus) {
                            // The listener removes itself on the first gain of focus, so a later
                            // focus loss and gain does not reopen the keyboard.
                            viewTreeObserver.removeOnWindowFocusChangeListener(this)
                            pendingFocusListener = null
                            showKeyboardImmediate(input)
                        }
                    }
                }
                pendingFocusListener = listener
                viewTreeObserver.addOnWindowFocusChangeListener(listener)
                Log.d(TAG, "No window focus, waiting for focus before showing keyboard")
            }
        }
    }

    private fun removePendingFocusListener() {
        pendingFocusListener?.let { listener ->
            if (viewTreeObserver.isAlive) viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        }
        pendingFocusListener = null
    }

    /**
     * Internal method to show keyboard immediately
     * Should only be called when window has focus
     */
    private fun showKeyboardImmediate(input: EditText) {
        input.requestFocus()
        // Posting defers showSoftInput until after the focus request has been handled on the
        // message queue.
        input.post {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val result = imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            Log.d(TAG, "Requested to show keyboard, result: $result")
        }
    }

    fun hideKeyboard() {
        searchInput?.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchInput?.windowToken, 0)
        Log.d(TAG, "Keyboard hidden")
    }

    fun updateSearchQuery(query: String) {
        Log.d(TAG, "Updating search query to: $query, currentQuery: $currentQuery")
        // Like the watcher, this ignores a query equal to currentQuery. Assigning currentQuery
        // before setText is what keeps the watcher from echoing the change to
        // onSearchQueryChanged.
        if (query != currentQuery) {
            currentQuery = query
            searchInput?.setText(query)
            // This places the cursor after the last character, for example at index 3 for "cat".
            searchInput?.setSelection(query.length)
        }
    }

    // Hides the keyboard; also called when the view is detached from the window
    fun cleanup() {
        hideKeyboard()
        Log.d(TAG, "Cleanup completed")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "View detached from window")
        // The focus listener is removed before cleanup hides the keyboard, so a window focus that
        // arrives after detach cannot show the keyboard for a view that is gone.
        removePendingFocusListener()
        cleanup()
    }
}
