/*
 * Shows one event list row with a title, city, street, distance, type and direction icons, a
 * description and a time. initLayout inflates event_list_item_view into this view and caches the
 * children, so it must run before any setter. Each setter writes one view directly. setDescription
 * shortens long text, and setTime turns a timestamp string into text relative to now, hiding the
 * time view when the string is null.
 */
package com.dorritec.polnav.mobile.views

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.dorritec.polnav.mobile.R
import com.dorritec.polnav.mobile.util.ResourceHelper
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.min

class EventListItemView(context: Context?) : BaseItemView(context) {
    private lateinit var cityLabel: TextView
    private lateinit var streetLabel: TextView
    private lateinit var distanceLabel: TextView
    private lateinit var typeIcon: ImageView
    private lateinit var directionIcon: ImageView
    private lateinit var descriptionText: TextView
    private lateinit var timeText: TextView
    private lateinit var titleLabel: TextView

    override fun initLayout(context: Context) {
        val main = LayoutInflater.from(context).inflate(R.layout.event_list_item_view, this, true)
        titleLabel = main.findViewById(R.id.event_list_item_title)
        cityLabel = main.findViewById(R.id.event_list_item_city_label)
        streetLabel = main.findViewById(R.id.event_list_item_street_label)
        distanceLabel = main.findViewById(R.id.event_list_item_distance)
        typeIcon = main.findViewById(R.id.event_list_item_logo)
        directionIcon = main.findViewById(R.id.event_list_item_direction)
        descriptionText = main.findViewById(R.id.event_list_item_description)
        timeText = main.findViewById(R.id.event_list_item_time)
    }

    fun setCityLabelText(text: String?) {
        cityLabel.text = text
    }

    // Shows at most the first 100 characters, followed by "..." when cut
    fun setDescription(it: String) {
        // A 150-character description gives its first 100 characters plus "...", 103 in all; text
        // of exactly 100 characters is shown whole.
        val snippet = it.substring(0, min(it.length, 100))
        descriptionText.text = "$snippet${if (it.length > 100) "..." else ""}"
    }

    fun setDirectionIcon(icon: String?) {
        // The icon is looked up by name through ResourceHelper, and whatever drawable it returns
        // is set as is.
        val drawable = ResourceHelper.getInstance().getDrawableByName(icon)
        directionIcon.setImageDrawable(drawable)
    }

    fun setDistanceLabelText(text: String?) {
        distanceLabel.text = text
    }

    fun setStreetLabelText(text: String?) {
        streetLabel.text = text
    }

    fun setTime(time: String?) {
        time?.let {
            // Input must match "yyyy-MM-dd HH:mm:ss" and is read in the default locale and time
            // zone; SimpleDateFormat.parse throws ParseException on text that does not match.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = format.parse(time)
            var relativeTime = time
            if (date != null) {
                // The span is measured from the current time, so a timestamp five minutes old
                // shows as "5 minutes ago".
                relativeTime = DateUtils.getRelativeTimeSpanString(date.time).toString()
            }
            timeText.text = relativeTime
        }
        // A null time skips parsing and hides the view, so no earlier text stays visible.
        timeText.visibility = if (time != null) VISIBLE else GONE
    }

    fun setTitleLabelText(text: String?) {
        titleLabel.text = text
    }

    fun setTypeIcon(resId: Int) {
        typeIcon.setImageResource(resId)
    }
}
