/*
 * Fills a highway event row for a list. initLayout inflates the row layout into this view and
 * caches its child views. bindEvent then writes an event's texts, icon, congestion colors and text
 * size into those cached views. bindEvent needs initLayout to have run first, because every cached
 * view is lateinit and reading one earlier throws. Each bind resets the text colors and
 * visibility, so a reused row does not keep an earlier state.
 */
package com.dorritec.polnav.mobile.views

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorritec.polnav.mobile.R
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager
import com.dorritec.polnav.mobile.manager.EventManager

class HighwayEventItemView(context: Context?) : BaseItemView(context) {

    private lateinit var container: View
    private lateinit var typeBackground: View
    private lateinit var typeIcon: ImageView
    private lateinit var headText: TextView
    private lateinit var bodyText: TextView
    private lateinit var tailText: TextView
    private lateinit var cctvText: TextView
    private lateinit var congestionTop: View
    private lateinit var congestionBottom: View

    /**
     * Inflating with attachToRoot true attaches the layout to this view and returns this view, so
     * each findViewById searches inside the inflated children.
     */
    override fun initLayout(context: Context?) {
        val view = LayoutInflater.from(context).inflate(R.layout.highway_event_item_view, this, true)
        typeIcon = view.findViewById(R.id.highway_item_type_icon)
        headText = view.findViewById(R.id.highway_item_text_head)
        bodyText = view.findViewById(R.id.highway_item_text_body)
        tailText = view.findViewById(R.id.highway_item_text_tail)
        cctvText = view.findViewById(R.id.highway_item_cctv)
        congestionTop = view.findViewById(R.id.highway_item_congestion_top)
        congestionBottom = view.findViewById(R.id.highway_item_congestion_bottom)
        typeBackground = view.findViewById(R.id.highway_type_background)
        container = view.findViewById(R.id.highway_item_container)
    }

    fun bindEvent(
        logoName: String,
        title: String,
        distance: String,
        time: String,
        trafficInfo: Pair<Int, Int>?,
        detail: String
    ) {
        // The level is 1 while Android Auto reports a connection and 0 otherwise. The background
        // drawable decides what each level looks like.
        container.background.level = if (AndroidAutoManager.getInstance().isConnected2()) 1 else 0
        tailText.setTextColor(Color.GRAY)
        tailText.visibility = View.VISIBLE
        tailText.text = time
        headText.setTextColor(Color.BLACK)
        bodyText.setTextColor(Color.GRAY)
        cctvText.setTextColor(Color.GRAY)
        bodyText.visibility = View.VISIBLE
        bodyText.text = distance
        // The title argument goes to cctvText and detail goes to headText, so callers must pass
        // them in that order.
        cctvText.visibility = View.VISIBLE
        cctvText.text = title
        typeIcon.setImageResource(EventManager.getEventIconRes(logoName))
        headText.text = detail

        // When trafficInfo is null, both congestion bars keep whatever colors they last had. first
        // colors the top bar and second colors the bottom bar.
        trafficInfo?.let { traffic ->
            congestionTop.setBackgroundColor(EventManager.getTrafficBarColor(traffic.first))
            congestionBottom.setBackgroundColor(EventManager.getTrafficBarColor(traffic.second))
        }

        // The head text is 28sp when Android Auto is ready and 20sp otherwise, so it stays
        // readable on a car display.
        if (EventManager.isAndroidAutoReady()) {
            headText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        } else {
            headText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        }
    }
}
