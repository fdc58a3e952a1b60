/*
 * Shows one route direction row: a turn symbol, label, detail, distance and time, with two
 * congestion bars and a traffic-only group. initLayout inflates direction_item_view into this view
 * and caches each child in a lateinit field, so it must run before bind; otherwise the first field
 * access throws UninitializedPropertyAccessException. bind fills the row from plain values and
 * EventManager flags. It then styles the row as a whole for one of two modes, Android Auto ready
 * or not, so a reused row never keeps the other mode's look.
 */
package com.dorritec.polnav.mobile.views

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.dorritec.polnav.mobile.R
import com.dorritec.polnav.mobile.manager.EventManager

class DirectionItemView(context: Context?) : BaseItemView(context) {
    private lateinit var container: View
    private lateinit var distanceText: TextView
    private lateinit var congestionTop: View
    private lateinit var congestionBottom: View
    private lateinit var detailText: TextView
    private lateinit var labelText: TextView
    private lateinit var symbolImageView: ImageView
    private lateinit var timeText: TextView
    private lateinit var group: Group

    override fun initLayout(context: Context?) {
        val main = LayoutInflater.from(context).inflate(R.layout.direction_item_view, this, true)
        congestionTop = main.findViewById(R.id.direction_congestion_top)
        congestionBottom = main.findViewById(R.id.direction_congestion_bottom)
        symbolImageView = main.findViewById(R.id.direction_turn_symbol)
        labelText = main.findViewById(R.id.direction_label)
        detailText = main.findViewById(R.id.direction_detail)
        distanceText = main.findViewById(R.id.direction_distance)
        timeText = main.findViewById(R.id.direction_time)
        container = main.findViewById(R.id.direction_root_container)
        group = main.findViewById(R.id.advance_element_group)
    }

    /**
     * Maps -2 to 7 and -1 to 6 and returns every other value unchanged; for example, -1 gives 6
     * and 3 gives 3.
     */
    fun toSymbolIndex(i: Int): Int {
        return when (i) {
            -2 -> 7
            -1 -> 6
            else -> i
        }
    }

    fun bind(congestion: Pair<Int, Int>?, symbolName: String, label: String, detail: String, distance: String, time: String) {
        // The congestion bars and related views in the group appear only while traffic is enabled.
        group.visibility = if (EventManager.isTrafficEnabled()) VISIBLE else GONE
        // When congestion is null the bar colors are left as they were set before; first colors
        // the top bar and second colors the bottom bar.
        congestion?.let {
            congestionTop.setBackgroundColor(EventManager.getTrafficBarColor(it.first))
            congestionBottom.setBackgroundColor(EventManager.getTrafficBarColor(it.second))
        }
        // The symbol is found by drawable name in this app's package, so symbolName must match a
        // drawable resource name exactly; getIdentifier returns 0 when no such name exists.
        symbolImageView.setImageResource(context.resources.getIdentifier(symbolName, "drawable", context.packageName))
        labelText.text = label
        detailText.text = detail
        distanceText.text = distance
        timeText.text = time
        // Each branch sets the same properties, meaning background level, symbol filter, label
        // size and all text colors, so switching modes on a bound row fully replaces the earlier
        // style.
        if (EventManager.isAndroidAutoReady()) {
            // setLevel selects which level of the container's background drawable is drawn: 1 here
            // and 0 in the other mode.
            container.getBackground().setLevel(1)
            symbolImageView.setColorFilter(Color.WHITE)
            labelText.setTextColor(Color.WHITE)
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28F)
            detailText.setTextColor(Color.WHITE)
            distanceText.setTextColor(Color.WHITE)
            timeText.setTextColor(Color.WHITE)
        } else {
            container.getBackground().setLevel(0)
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)
            // Clears the white tint set in the Android Auto branch, so the drawable shows its own
            // colors.
            symbolImageView.colorFilter = null
            labelText.setTextColor(resources.getColorStateList(R.color.list_text_background, null))
            detailText.setTextColor(resources.getColor(R.color.list_sub_text_selector, null))
            distanceText.setTextColor(resources.getColor(R.color.list_sub_text_selector, null))
            timeText.setTextColor(resources.getColor(R.color.list_sub_text_selector, null))
        }
    }
}
