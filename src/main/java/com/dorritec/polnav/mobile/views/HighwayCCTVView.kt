/*
 * Wraps a CctvView from the highway_cctv_view layout in a clickable card that shows camera frames
 * with rounded corners and a status flag over them. The init block registers a CctvCallback:
 * progress shows a downloading icon, an error shows a no-data icon, and each frame is scaled to
 * the cctv_bitmap ImageView and hides the flag. All of these view changes are posted through
 * EventManager.runOnMainThread. playCctv sets the stream url before starting playback, stopCctv
 * stops it, and bind fills the description rows from a CCTVContent entry.
 */
package com.dorritec.polnav.mobile.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.dorritec.polnav.mobile.R
import com.dorritec.polnav.mobile.manager.EventManager
import timber.log.Timber

class HighwayCCTVView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        const val TAG = "highwayCCTVView"
    }

    interface ClickListener {
        fun onClick()
    }

    interface CctvCallback {
        fun onError(error: Exception)
        fun onFrame(mBitmapI: Bitmap)
        fun onProgress(text: String)
    }

    /**
     * Inflating with this view as the parent attaches the layout to it, so rootView is this view
     * and the lookups below search its children.
     */
    private val rootView = inflate(context, R.layout.highway_cctv_view, this)
    private val cctvView: CctvView
    private val flagView : ImageView
    /**
     * Null until setCCTVOnClickListener is called, so clicks before that do nothing.
     */
    private var onClickListener: ClickListener? = null

    init {
        cctvView = rootView.findViewById(R.id.highway_cctv_view)
        flagView = rootView.findViewById(R.id.highway_cctv_flag)
        // The listener is read at click time, so a listener set later still takes effect.
        rootView.setOnClickListener { onClickListener?.onClick() }
        cctvView.mode = 4
        cctvView.setCallback(object : CctvCallback {

            // Logs the exception, then makes the flag visible with the no-data icon.
            override fun onError(e: Exception) {
                Timber.tag(TAG).d("HighwayCCTVView:catchException: $e")
                EventManager.runOnMainThread {
                    flagView.visibility = VISIBLE
                    flagView.setImageResource(R.drawable.no_data)
                }
            }

            // The progress text is not shown; every progress report only shows the downloading
            // icon.
            override fun onProgress(text: String) {
                EventManager.runOnMainThread {
                    flagView.visibility = VISIBLE
                    flagView.setImageResource(R.drawable.ic_baseline_downloading_24)
                }
            }

            // Scaling runs on the calling thread to the ImageView's current pixel size, ignoring
            // aspect ratio and without filtering; only the drawable work and display are posted to
            // the main thread.
            override fun onFrame(mBitmapI: Bitmap) {
                val bitmapImageView: ImageView = findViewById(R.id.cctv_bitmap)
                val scaledBitmapI = Bitmap.createScaledBitmap(mBitmapI, bitmapImageView.width,
                        bitmapImageView.height, false)
                EventManager.runOnMainThread {
                    val roundedDrawable = RoundedBitmapDrawableFactory.create(resources, scaledBitmapI)
                    // 15dp converted to pixels, for example 30px at a density of 2.0.
                    roundedDrawable.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f,
                            context.resources.displayMetrics)
                    bitmapImageView.setImageDrawable(roundedDrawable)
                    // A frame hides the flag until the next error or progress report shows it
                    // again.
                    flagView.visibility = GONE
                }
            }
        })
    }

    fun setCCTVOnClickListener(clickListener: ClickListener) {
        onClickListener = clickListener
    }

    fun playCctv(url: String) {
        // The url is assigned first so it is in place before play is called.
        cctvView.url = url
        cctvView.play()
    }

    fun stopCctv(){
        cctvView.stop()
    }

    fun bind(data: HighwayInfoView.CCTVContent) {
        cctvView.measure(cctvView.measuredWidth, cctvView.measuredHeight)
        // content type 9 marks an entry that carries an event
        val withEvent = data.type == 9
        // The raw type value becomes the background drawable's level.
        rootView.findViewById<View>(R.id.highway_cctv_view_root).background.level = data.type
        rootView.findViewById<ViewGroup>(R.id.highway_cctv_description_container).visibility =
                if (withEvent) VISIBLE else GONE
        rootView.findViewById<ImageView>(R.id.cctv_content_event_icon).let {
            // The event icon is chosen from the title text.
            it.setImageResource(EventManager.getEventIconRes(data.title))
            it.visibility = if (withEvent) VISIBLE else GONE
        }
        rootView.findViewById<TextView>(R.id.cctv_content_km_text_view).let {
            it.setTextColor(Color.BLACK)
            // Divided by ten as a float, so a highwayIndex of 123 gives the text 12.3.
            it.text = (data.highwayIndex.toFloat()/10).toString()
            it.background.level = 9
            it.visibility = GONE
        }
        rootView.findViewById<TextView>(R.id.cctv_content_title_text_view).let {
            it.setTextColor(Color.BLACK)
            it.text = data.title
            // The title and distance rows appear only for type 9 entries.
            it.visibility = if (withEvent) VISIBLE else GONE
        }
        rootView.findViewById<TextView>(R.id.cctv_content_distance_text_view).let {
            it.setTextColor(Color.BLACK)
            it.text = data.distanceName
            it.visibility = if (withEvent) VISIBLE else GONE
        }
    }

}
