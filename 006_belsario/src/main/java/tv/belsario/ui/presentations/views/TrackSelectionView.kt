/*
 * A vertical layout that stacks a styled title above a list of video tracks, and lets the caller
 * choose one track. The constructor builds both children in order: the title first, then the list.
 * The list's adapter starts empty, and setTrackList later refills it with the tracks and the
 * selected id. Clicking a row looks up the track at that row and passes it to the single callback
 * set through addTrackSelectionListener. setTitle switches the heading between closed captions and
 * audio.
 */
package tv.belsario.ui.presentations.views

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.LinearLayoutCompat
import kotlin.jvm.JvmOverloads
import tv.belsario.R
import tv.belsario.api.VideoTrackInfo
import tv.belsario.ui.helpers.StyleResHelper
import tv.belsario.ui.presentations.cards.implementations.trackSelection.adapters.TrackSelectionListAdapter

class TrackSelectionView : SpacedLinearLayout {
    private var titleTextView: BelsarioTextView? = null
    private var trackListView: ListView? = null
    /**
     * Only one callback is held. A later addTrackSelectionListener call replaces the earlier one,
     * and clicks made before any registration are dropped.
     */
    private var onTrackSelected: ((track: VideoTrackInfo) -> Unit)? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.vzb_trackSelectionViewStyle)
            : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
        applyAttributes(attrs, defStyleAttr)
    }

    private fun applyAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        addTitleView(attrs, defStyleAttr)
        addTrackListView(attrs, defStyleAttr)
    }

    private fun addTitleView(attrs: AttributeSet?, defStyleAttr: Int) {
        // The resolved style is wrapped in a ContextThemeWrapper, so the title view takes its look
        // from that theme. The title view is given 0 as its default style attribute.
        val headerStackViewResId = StyleResHelper.getStyleResource(
            R.styleable.VZBTrackSelectionView_vzb_titleTextViewStyle,
            context,
            attrs,
            R.styleable.VZBTrackSelectionView,
            defStyleAttr)

        // Apply the style
        titleTextView = BelsarioTextView(ContextThemeWrapper(context, headerStackViewResId), attrs, 0)
        titleTextView?.id = R.id.vzb_track_selection_title
        // With no argument this shows the audio heading until a caller passes another track type.
        setTitle()
        val layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.START
        addView(titleTextView, layoutParams)
    }

    private fun addTrackListView(attrs: AttributeSet?, defStyle: Int) {
        trackListView = ListView(context)
        trackListView?.id = R.id.vzb_track_selection_list_view
        // The adapter starts with an empty list and selected id 0L, so the list shows nothing
        // until setTrackList is called.
        val adapter = TrackSelectionListAdapter(context, ArrayList(), 0L, attrs, defStyle)
        trackListView?.adapter = adapter
        // The item at the clicked position is cast to a nullable track, so a null entry is skipped
        // and the callback is not invoked.
        trackListView?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            (adapter.itemList[position] as VideoTrackInfo?)?.let {
                onTrackSelected?.invoke(it)
            }
        }
        val layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(trackListView, layoutParams)
    }

    fun setTrackList(trackList: List<VideoTrackInfo>, selectedTrackId: Long) {
        trackListView?.let {
            // If the adapter is not a TrackSelectionListAdapter, the safe cast gives null and this
            // call does nothing. notifyDataSetChanged makes the list redraw the new rows.
            val adapter = it.adapter as? TrackSelectionListAdapter
            adapter?.let {
                it.updateTrackList(trackList, selectedTrackId)
                it.notifyDataSetChanged()}
        }
    }

    fun addTrackSelectionListener(onTrackSelected: (track: VideoTrackInfo) -> Unit) {
        this.onTrackSelected = onTrackSelected
    }

    // 1 = closed captions, 2 = audio
    fun setTitle(trackType: Int = 2) {
        // Any type other than 1 shows the audio heading. For example, 0 or 3 both fall through to
        // the audio string.
        titleTextView?.text = when (trackType) {
            1 -> resources.getString(R.string.vzb_closed_captions)
            2 -> resources.getString(R.string.vzb_audio_track_selection)
            else -> resources.getString(R.string.vzb_audio_track_selection)
        }
    }
}
