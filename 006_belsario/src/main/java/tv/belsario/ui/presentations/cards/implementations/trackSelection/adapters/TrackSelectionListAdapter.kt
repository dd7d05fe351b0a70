/*
 * Feeds track entries to an AdapterView, marking the entry whose id equals the selected track id.
 * getView reuses recycled rows through a ViewHolder kept in the view's tag. updateTrackList
 * replaces the data in place and asks the list to redraw.
 */
package tv.belsario.ui.presentations.cards.implementations.trackSelection.adapters

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import tv.belsario.api.VideoTrackInfo
import tv.belsario.ui.presentations.views.TrackSelectionListItemView

class TrackSelectionListAdapter(private val context: Context,
                                val itemList: ArrayList<VideoTrackInfo>,
                                private var selectedTrackId: Long,
                                val attrs: AttributeSet?,
                                val defStyleAttr: Int) : BaseAdapter() {

    private data class ViewHolder(val mView: TrackSelectionListItemView)

    override fun getCount(): Int {
        return itemList.size
    }

    override fun getItem(position: Int): VideoTrackInfo? {
        return itemList[position]
    }

    override fun getItemId(position: Int): Long {
        // Row ids are positions, not track ids, so they shift when the list is replaced.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = TrackSelectionListItemView(context)

            holder = ViewHolder(view)

            view.tag = holder
        } else {
            view = convertView
            // A recycled row already carries the ViewHolder that was stored in its tag when it was
            // created.
            holder = view.tag as ViewHolder
        }

        val track = itemList[position]
        if (track != null) {
            holder.mView.setUpItem(track.name, selectedTrackId == track.id)
        }

        return view
    }

    fun updateTrackList(trackList: List<VideoTrackInfo>, selectedTrackId: Long) {
        // Clears and refills the list object passed to the constructor, so the caller's list
        // changes too.
        this.itemList.clear()
        this.itemList.addAll(trackList)
        this.selectedTrackId = selectedTrackId
        this.notifyDataSetChanged()
    }
}
