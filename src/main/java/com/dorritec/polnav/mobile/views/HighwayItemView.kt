/*
 * Fills a highway route row with a road label, a kilometre detail, a distance, a CCTV marker and
 * two congestion bars. initLayout inflates the layout into this view and caches the children, and
 * bind must come after it because the cached fields are lateinit. bind colors the bars from the
 * traffic pair and sets the texts and text size. It also picks a type background color from the
 * label and sets the container's background level from the Android Auto connection.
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
import com.dorritec.polnav.mobile.manager.TurnEventContext

class HighwayItemView(context: Context) : BaseItemView(context) {

    private lateinit var congestionTop: View
    private lateinit var congestionBottom: View
    private lateinit var kmTextView: TextView
    private lateinit var title: TextView
    private lateinit var serviceStatusText: TextView
    private lateinit var cctvIcon: ImageView
    private lateinit var distanceText: TextView
    private lateinit var typeBackground: View
    private lateinit var container: View

    override fun initLayout(context: Context?) {
        val view = LayoutInflater.from(context).inflate(R.layout.highway_item_view, this, true)
        congestionTop = view.findViewById(R.id.congestion_top)
        congestionBottom = view.findViewById(R.id.congestion_bottom)
        kmTextView = view.findViewById(R.id.km_index_text)
        title = view.findViewById(R.id.road_name_text)
        serviceStatusText = view.findViewById(R.id.service_status_text)
        cctvIcon = view.findViewById(R.id.cctv_image)
        distanceText = view.findViewById(R.id.distance_text)
        typeBackground = view.findViewById(R.id.highway_type_background)
        container = view.findViewById(R.id.root_container)
    }

    fun bind(
        data: TurnEventContext,
        trafficInfo: Pair<Int, Int>?,
        label: String,
        detail: String,
        distance: String,
        time: String,
        isCctv: Boolean
    ) {
        // A null trafficInfo leaves both bars at their previous colors. Otherwise first colors the
        // top bar and second the bottom bar, each mapped through EventManager.getTrafficBarColor.
        trafficInfo?.let { traffic ->
            congestionTop.setBackgroundColor(EventManager.getTrafficBarColor(traffic.first))
            congestionBottom.setBackgroundColor(EventManager.getTrafficBarColor(traffic.second))
        }

        kmTextView.text = detail
        title.text = label
        distanceText.text = distance
        // GONE rather than INVISIBLE, so the icon takes up no space when the item has no CCTV.
        cctvIcon.visibility = if (isCctv) View.VISIBLE else View.GONE

        // The title text is 28sp when Android Auto is ready and 20sp otherwise.
        if (EventManager.isAndroidAutoReady()) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        }

        // Service and rest areas get a blue background, other items green
        val bgColor = if (label.contains("[服務|休息]".toRegex())) "#2A67B9" else "#009051"
        // parseColor turns the six-digit hex string into an opaque ARGB int. For example, #009051
        // becomes 0xFF009051.
        typeBackground.setBackgroundColor(Color.parseColor(bgColor))

        // The level is 1 while Android Auto is connected and 0 otherwise, the same rule the event
        // row uses.
        container.background.level = if (AndroidAutoManager.getInstance().isConnected2()) 1 else 0
    }
}
