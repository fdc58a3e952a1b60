/*
 * Shows the next highway points and events as a vertical, bottom-anchored list capped at three
 * visible rows, and can swap that list for a CCTV clip. refreshList asks the navigation engine for
 * upcoming highway data, and ContentUpdateCallback turns it into display rows. The callback also
 * fills cctvShowList, which holds one entry per row at the same index, so a tapped row position
 * selects the matching camera. showCctv plays a clip only when no clip is running, hides the list
 * and starts a 10 s timer. When the timer finishes, or the clip view is tapped, the clip stops and
 * the list returns.
 */
package com.dorritec.polnav.mobile.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.googlecode.javacpp.WCharPointer
import com.dorritec.polnav.mobile.R
import com.dorritec.polnav.mobile.app.MobileApplication
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication
import com.dorritec.polnav.mobile.jni.Polnav6
import com.dorritec.polnav.mobile.manager.EventManager
import com.dorritec.polnav.mobile.manager.HighwayInfo
import kotlin.math.abs
import timber.log.Timber

/**
 * A complex view that displays highway infomation.
 */
@SuppressLint("ClickableViewAccessibility")
class HighwayInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
  /**
   * One display row. Type 9 rows come from the first traffic event; other types come from
   * HighwayInfo.aheadType and also select the card and subtitle background levels.
   */
  data class HighwayItem(
      val type: Int,
      val hasCCTV: Boolean,
      val name: String,
      val kmIndex: String,
      val distance: String,
      val purchased: Boolean = false,
      val imageResourceId: Int = -1,
      val congestionLevel: Int = -3
  )

  /**
   * Camera lookup data for a row: roadName and highwayIndex are passed back to getNearbyCctvId on
   * tap, and cctvTag is the key checked by EventManager.getEventSeverity and seenTags.
   */
  data class CCTVContent(
      val roadName: String,
      val highwayIndex: Int,
      val cctvTag: String,
      val type: Int,
      val title: String = "",
      val distanceName: String = ""
  )

  /**
   * onClick receives the adapter position, which cctvClickEvent uses directly as an index into
   * cctvShowList.
   */
  inner class HighwayAdapter(val onClick: (Int) -> Unit) :
      ListAdapter<HighwayItem, HighwayAdapter.HighwayViewHolder>(HighwayItemDiffCallback()) {

    override fun onCurrentListChanged(
        previousList: List<HighwayItem>,
        currentList: List<HighwayItem>
    ) {
      // A change in row count sets needsRefresh, which ContentUpdateCallback consumes by calling
      // notifyDataSetChanged and clearing it.
      needsRefresh = previousList.size != currentList.size
      super.onCurrentListChanged(previousList, currentList)
    }

    /**
     * The listener reads adapterPosition when the tap happens, not the bound position, so rows
     * moved by a later diff still report where they are now.
     */
    override fun onBindViewHolder(holder: HighwayViewHolder, position: Int) {
      holder.bind(getItem(position))
      holder.itemView.setOnClickListener {
        val clickedPosition = holder.adapterPosition
        Timber.tag("Traffic2.0")
            .d("CustomAdapter:onBindViewHolder: click $clickedPosition")
        // Taps are dropped when the position has no matching cctvShowList entry, for example while
        // a newly submitted list is still being applied.
        if (clickedPosition != RecyclerView.NO_POSITION && clickedPosition < cctvShowList.size) {
          onClick(clickedPosition)
        }
      }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HighwayViewHolder {
      val view = LayoutInflater.from(parent.context).inflate(
          R.layout.highway_info_unit, parent, false
      )
      return HighwayViewHolder(view)
    }

    inner class HighwayViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      private val imageContainer = itemView.findViewById<View>(R.id.highway_info_image_container)
      private val trafficStateIcon = itemView.findViewById<ImageView>(R.id.traffic_state)
      private val card = itemView.findViewById<View>(R.id.highway_info_card)
      private val bigTypeImage =
          itemView.findViewById<ImageView>(R.id.highway_big_type_image_view)
      private val cctvIcon = itemView.findViewById<ImageView>(R.id.highway_cctv)
      private val titleView = itemView.findViewById<TextView>(R.id.highway_title)
      private val subtitleView = itemView.findViewById<TextView>(R.id.highway_subtitle)
      private val subtitleTailView = itemView.findViewById<TextView>(R.id.highway_subtitle_tail)
      private val statusTextView =
          itemView.findViewById<TextView>(R.id.service_status_text)

      /**
       * Traffic icons show only for purchased rows. Colour, background level and icon visibility
       * are all set on every bind because recycled holders keep values from their previous row.
       */
      fun bind(highwayInfo: HighwayItem) {
        if (!highwayInfo.purchased) {
          trafficStateIcon.visibility = View.GONE
          bigTypeImage.visibility = View.GONE
          imageContainer.visibility = View.GONE
        } else {
          imageContainer.visibility = View.VISIBLE
          trafficStateIcon.visibility = View.VISIBLE
          // The traffic drawable's levels cannot take the engine's negative codes, so -2 maps to 7
          // and -1 to 6. Other values, including the default -3, pass through unchanged.
          var level = highwayInfo.congestionLevel
          if (level == -2) {
            level = 7
          } else if (level == -1) {
            level = 6
          }
          trafficStateIcon.background.level = level
          // Only type 9 rows have an event icon, so imageResourceId is read only for them.
          bigTypeImage.visibility = if (highwayInfo.type == 9) {
            bigTypeImage.setImageResource(highwayInfo.imageResourceId)
            View.VISIBLE
          } else {
            View.GONE
          }
        }
        card.background.level = highwayInfo.type
        cctvIcon.visibility = if (!highwayInfo.hasCCTV) View.INVISIBLE else View.VISIBLE
        cctvIcon.setColorFilter(if (highwayInfo.type == 9) Color.BLACK else Color.WHITE)

        titleView.text = highwayInfo.name
        titleView.setTextColor(if (highwayInfo.type == 9) Color.BLACK else Color.WHITE)
        subtitleView.text = highwayInfo.kmIndex
        subtitleView.setTextColor(if (highwayInfo.type == 9) Color.BLACK else Color.WHITE)
        subtitleView.background.level = highwayInfo.type
        subtitleTailView.text = highwayInfo.distance
        subtitleTailView.setTextColor(if (highwayInfo.type == 9) Color.BLACK else Color.WHITE)
      }
    }
  }

  /**
   * Rows are matched by name. A row whose name stays the same but whose other fields change counts
   * as an update, not a remove plus insert.
   */
  class HighwayItemDiffCallback : DiffUtil.ItemCallback<HighwayItem>() {
    override fun areContentsTheSame(
        oldItem: HighwayItem,
        newItem: HighwayItem
    ): Boolean {
      return oldItem == newItem
    }

    override fun areItemsTheSame(
        oldItem: HighwayItem,
        newItem: HighwayItem
    ): Boolean {
      return oldItem.name == newItem.name
    }

  }

  /**
   * Inflated first so the findViewById calls in init can find the list and the CCTV card.
   */
  private val rootView: View = inflate(context, R.layout.highway_info, this)
  private val sdk: PolnavAndroidApplication =
      MobileApplication.getInstance().getPolnavApplication()
  /**
   * Kept index-aligned with the submitted rows. A null entry means that row has no camera and a
   * tap on it does nothing.
   */
  private val cctvShowList = ArrayList<CCTVContent?>()
  private val highwayCCTVView: HighwayCCTVView
  private val recyclerView: RecyclerView
  /**
   * Set by the adapter when the row count changes and cleared after ContentUpdateCallback forces a
   * full rebind.
   */
  private var needsRefresh = false
  private val highwayAdapter: HighwayAdapter

  private val layoutManager = LimitedLinearLayoutManager(context)
  private val itemDecoration = TopSpacingItemDecoration()

  /**
   * Dragging cancels the idle timer and each return to idle restarts it, so the scroll back to 0 runs only after
   * 5 s without a drag.
   */
  private val onScrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      when (newState) {
        RecyclerView.SCROLL_STATE_DRAGGING -> {
          onScrollIdleTimer.cancel()
          Timber.tag("Traffic2.0")
              .d("HighwayInfoView:onScrollStateChanged: dragging: cancel tick")
        }

        RecyclerView.SCROLL_STATE_IDLE -> {
          Timber.tag("Traffic2.0")
              .d("HighwayInfoView:onScrollStateChanged: idle: start timer")
          onScrollIdleTimer.start()
        }
      }

      super.onScrollStateChanged(recyclerView, newState)
    }
  }
  /**
   * 5 s countdown whose ticks are ignored. When it finishes it scrolls back to position 0, which
   * is the bottom of the reversed list.
   */
  private val onScrollIdleTimer = object : CountDownTimer(5000, 1000) {
    override fun onFinish() {
      EventManager.runOnMainThread {
        // onFinish is routed through EventManager.runOnMainThread because smoothScrollToPosition
        // must run on the UI thread.
        recyclerView.smoothScrollToPosition(0)
      }
      Timber.tag("Traffic2.0")
          .d("HighwayInfoView:onFinish: ")
    }

    override fun onTick(millisUntilFinished: Long) {
    }
  }


  /**
   * Change animations are turned off so rows updated in place do not cross-fade on every refresh.
   * The cast relies on the RecyclerView's default animator.
   */
  init {
    highwayCCTVView = rootView.findViewById(R.id.highway_info_cctv_view)
    recyclerView = findViewById(R.id.recycler_view)
    highwayAdapter = HighwayAdapter {
      cctvClickEvent(it)
    }
    recyclerView.setVerticalFadingEdgeEnabled(true)
    recyclerView.layoutManager = layoutManager
    recyclerView.adapter = highwayAdapter
    (recyclerView.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
    recyclerView.addItemDecoration(itemDecoration)
    recyclerView.setHasFixedSize(true)
    recyclerView.addOnScrollListener(onScrollListener)


    Timber.tag("Traffic2.0")
        .d("HighwayInfoView:init: adapter ")
    // The listener reads cctvCountDownTimer only when a tap arrives, by which time construction
    // has assigned it, even though the property is declared after this block.
    highwayCCTVView.setCCTVOnClickListener(object : HighwayCCTVView.ClickListener {
      override fun onClick() {
        if (EventManager.isSetupDone()) {
          // onFinish is called directly to stop the clip and restore the list at once. cancel then
          // stops the countdown so it does not run onFinish a second time.
          cctvCountDownTimer.onFinish()
          cctvCountDownTimer.cancel()
          Timber.tag("Traffic2.0")
              .d("onCCTVClick: force close.")
        }
      }
    })
  }

  /**
   * The third constructor argument sets reverse layout, so position 0 sits at the bottom and new
   * rows stack upward.
   */
  private class LimitedLinearLayoutManager(context: Context) : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true
  ) {

    private val maxDisplayItems = 3

    /**
     * Returns true only once there are more than three items.
     */
    override fun canScrollVertically(): Boolean {
      return itemCount > maxDisplayItems && super.canScrollVertically()
    }

    override fun onMeasure(
        recycler: RecyclerView.Recycler,
        state: RecyclerView.State,
        widthSpec: Int,
        heightSpec: Int
    ) {
      // With more than three items, the first child is measured and three times its decorated height is passed
      // to setMeasuredDimension; any exception falls back to the default measure.
      if (itemCount > maxDisplayItems && itemCount != 0) {
        try {
          // Child 0 is added, measured and recycled at once, only to learn one row's size. The row
          // height then stands for every row.
          val child: View = recycler.getViewForPosition(0)
          addView(child)
          measureChildWithMargins(child, 0, 0)
          removeAndRecycleView(child, recycler)
          // Despite the variable name, this holds the decorated height of child 0, including the
          // 10 px top offset from TopSpacingItemDecoration.
          val width: Int = getDecoratedMeasuredHeight(child)

          var x0: Int
          x0 = if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
            View.MeasureSpec.getSize(widthSpec)
          } else {
            getDecoratedMeasuredWidth(child)
          }

          // For example, an 80 px row plus the 10 px offset gives 90, so the list is measured 270
          // px tall whatever the item count.
          val x1: Int = width * maxDisplayItems
          setMeasuredDimension(x0, x1)
        } catch (e: Exception) {
          super.onMeasure(recycler, state, widthSpec, heightSpec)
        }
      } else {
        super.onMeasure(recycler, state, widthSpec, heightSpec)
      }

    }
  }

  /**
   * Adds 10 px above every row. That offset is part of the decorated height used to size the list.
   */
  private class TopSpacingItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
      super.getItemOffsets(outRect, view, parent, state)
      outRect.top = 10
    }
  }

  /**
   * second and first are kept only for the zero check that forces a full rebind.
   */
  private class ContentUpdateCallback(
      private val view: HighwayInfoView,
      private val second: Int,
      private val first: Int
  ) : Function2<Int, ArrayList<HighwayInfo>, Unit> {
    /**
     * Rebuilds cctvShowList and the row list in the same order, so each row and its camera entry
     * share an index. When traffic is enabled, list[0] must exist because it supplies the road and
     * current position.
     */
    override fun invoke(nextCctvIndex: Int, list: ArrayList<HighwayInfo>) {
      val list3 = ArrayList<HighwayItem>()
      view.cctvShowList.clear()
      if (EventManager.isTrafficEnabled()) {
        val roadName = list[0].kmValue
        val twd9List = EventManager.getEventsByNameAndMile(
            roadName, list[0].realLocKmValue, nextCctvIndex
        )
        for ((index99, it) in twd9List.withIndex()) {

          // Only the first two events can start a clip automatically. Once one plays, showCctv
          // sets the setup flag, so the second call does nothing.
          if (index99 < 2) {
            val distanceKm = abs(it.startKm - nextCctvIndex)
            val title = CCTVContent(
                roadName,
                it.startKm,
                it.descriptionText,
                9,
                it.type,
                view.sdk.formatDistance(distanceKm.toFloat() * 100)
            )
            // distanceKm / 10 uses integer division, so distances 0 to 59 pass the check and 60
            // fails. For example, startKm 2350 and nextCctvIndex 2310 give 40, then 4, which
            // passes.
            if (view.isIndexValid(distanceKm / 10)) {
              val cctvName = with(EventManager) {
                view.sdk.naviEngine.getNearbyCctvId(roadName, it.startKm)
              }
              if (cctvName != null) {
                view.showCctv(title, cctvName)
              }
            }
          }
        }
        // Only the first event becomes a row, and it is added before the HighwayInfo rows, so it
        // is row 0 at the bottom of the reversed list.
        if (twd9List.isNotEmpty()) {
          val firstTWD9 = twd9List[0]
          val level = with(EventManager) {
            view.sdk.naviEngine.getTrafficFlowLevels(roadName, firstTWD9.startKm, firstTWD9.endKmValue)
          }.first

          val distanceKmF = abs((firstTWD9.startKm - nextCctvIndex).toFloat()) * 100
          val distance = view.sdk.formatDistance(distanceKmF)

          val nameValue = with(EventManager) {
            view.sdk.naviEngine.getNearbyCctvId(roadName, firstTWD9.startKm)
          }

          view.cctvShowList.add(
              if (nameValue != null) {
                CCTVContent(
                    roadName, firstTWD9.startKm, firstTWD9.descriptionText, 9, firstTWD9.type
                    , distanceName = distance!!
                )
              } else {
                null
              }
          )

          // startKm divided by 10 as a float string, for example 2350 gives "235.0".
          val type9Value = (firstTWD9.startKm.toFloat() / 10).toString()
          val hasCCTV = nameValue != null
          val imageResourceId = EventManager.getEventIconRes(
              firstTWD9.type
          )
          list3.add(
              HighwayItem(
                  9,
                  hasCCTV,
                  firstTWD9.type,
                  type9Value,
                  distance,
                  true,
                  imageResourceId,
                  level
              )
          )
        }
      }
      // Each HighwayInfo adds one camera entry (or null) and one row, keeping the two lists
      // aligned. Its id serves as the distance, scaled by 100 for formatDistance.
      for (highwayInfo in list) {
        val cctvResult = with(EventManager) {
          view.sdk.naviEngine.getNearbyCctvId(highwayInfo.kmValue, highwayInfo.realLocKmValue)
        }
        val navData = CCTVContent(
            highwayInfo.kmValue, highwayInfo.realLocKmValue, highwayInfo.nameValue,
            highwayInfo.aheadType
        )
        // The clip is offered automatically only when traffic is enabled, a camera exists,
        // congestion is 3 or more and id / 10 is at most 5.
        view.cctvShowList.add(if (cctvResult != null) navData else null)

        list3.add(
            HighwayItem(
                highwayInfo.aheadType,
                cctvResult != null,
                highwayInfo.nameValue,
                highwayInfo.displayKmValue,
                view.sdk.formatDistance((highwayInfo.id * 100).toFloat()),
                EventManager.isTrafficEnabled(),
                congestionLevel = view.sdk.naviEngine.GetTaiwanHighwayTrafficFlowLevelAtPosition(
                    WCharPointer(highwayInfo.kmValue),
                    highwayInfo.realLocKmValue
                )
            )

        )
        if (EventManager.isTrafficEnabled() && cctvResult != null &&
            list3.last().congestionLevel >= 3 &&
            view.isIndexValid(highwayInfo.id / 10)
        ) {
          view.showCctv(navData, cctvResult)
        }
      }
      // The fading edge is shown only when the list has more rows than the three the layout
      // manager displays, that is, when it can scroll.
      view.recyclerView.setVerticalFadingEdgeEnabled(list3.size > 3)
      view.highwayAdapter.submitList(list3)
      // notifyDataSetChanged also runs when either refreshList argument is zero, whatever the list size.
      if (second == 0 || first == 0) {
        view.highwayAdapter.notifyDataSetChanged()
      }
      if (view.needsRefresh) {
        view.highwayAdapter.notifyDataSetChanged()
        view.needsRefresh = false
      }
    }
  }

  /**
   * first and second matter only when one of them is zero, which forces a full rebind. The engine
   * read runs inside EventManager.runThrottled.
   */
  fun refreshList(first: Int, second: Int) {
    EventManager.runThrottled {
      with(EventManager) { sdk.naviEngine.readNextHighwayEvents(ContentUpdateCallback(this@HighwayInfoView, second, first)) }
    }
  }

  /**
   * Clip lifetime of 10 s, with ticks only logged. When it finishes it stops playback, brings the
   * list back and clears the setup flag so showCctv can play again.
   */
  private val cctvCountDownTimer: CountDownTimer =
      object : CountDownTimer(10000, 1000) {
        override fun onFinish() {
          Timber.tag("Traffic2.0")
              .d("onFinish: ")
          Timber.tag("Traffic2.0")
              .d("onFinish: cctv :stop cctv.")
          highwayCCTVView.stopCctv()
          highwayCCTVView.visibility = View.GONE
          recyclerView.visibility = View.VISIBLE
          EventManager.setSetupDone(false)
        }

        override fun onTick(millisUntilFinished: Long) {
          Timber.tag("Traffic2.0")
              .d("onTick: ")

        }
      }

  private fun getTrafficFlowLevel(nextHighwayInfo: Polnav6.sdkHighwayNextNInfo_S): Int {
    val kmValue = WCharPointer(nextHighwayInfo.names[1])
    val currentMile = nextHighwayInfo.realLocKm()

    return sdk.naviEngine.GetTaiwanHighwayTrafficFlowLevelAtPosition(
        kmValue, currentMile
    )
  }

  /**
   * Accepts 0 to 5. Callers pass a distance divided by 10.
   */
  private fun isIndexValid(index: Int): Boolean {
    return index <= 5
  }

  /**
   * Callback for highway item click.
   */
  private fun cctvClickEvent(listIndex: Int) {
    if (!EventManager.isTrafficEnabled()) {
      Toast.makeText(context, "尚未訂閱", Toast.LENGTH_SHORT)
          .show()
      return
    }
    if (cctvShowList.isEmpty()) {
      Timber.tag("Traffic2.0")
          .d("HighwayInfoView:cctvClickEvent: ")
      return
    }
    // listIndex is the tapped adapter position. The click guard has already bounded it by
    // cctvShowList.size.
    val cctvName = cctvShowList[listIndex]
    if (cctvName != null) {
      // The tag is removed first so getEventSeverity in showCctv accepts it again and a tap can replay a
      // clip already shown automatically.
      EventManager.seenTags.remove(cctvName.cctvTag)
      val cctvUrl = with(EventManager) {
        sdk.naviEngine.getNearbyCctvId(cctvName.roadName, cctvName.highwayIndex)
      }
      if (cctvUrl != null) {
        showCctv(cctvName, cctvUrl)
      }

    }
  }

  /**
   * Show CCTV video [cctvUrl] associated with [content].
   *
   * It will play if the setup is not done and [EventManager.getEventSeverity] returns `true`.
   */
  private fun showCctv(
      content: CCTVContent,
      cctvUrl: String
  ) {
    // The setup flag is set before any UI change, so calls made while a clip runs return at once
    // until the timer or a tap on the clip clears it.
    if (!EventManager.isSetupDone() && EventManager.getEventSeverity(content.cctvTag)) {
      EventManager.setSetupDone(true)
      highwayCCTVView.visibility = View.VISIBLE
      recyclerView.visibility = View.GONE
      highwayCCTVView.bind(content)
      highwayCCTVView.playCctv(cctvUrl)
      cctvCountDownTimer.start()
    }
  }

  /**
   * The flag lives in the companion, so every HighwayInfoView instance shares one value.
   */
  companion object {
    private var cctvActive: Boolean = false

    fun isCctvActive(): Boolean {
      return cctvActive
    }

    fun setCctvActive(
        active: Boolean
    ) {
      cctvActive = active
    }

  }

  /**
   * Sizes the list and the CCTV card inside this view to [width] x [height] pixels; the view
   * itself keeps its size.
   */
  fun resize(width: Int, height: Int) {
    // Assigning layoutParams back to the view, instead of only changing the fields, makes the view
    // request a new layout.
    for (content in listOf(recyclerView, highwayCCTVView)) {
      content.layoutParams = content.layoutParams.apply {
        this.width = width
        this.height = height
      }
    }
  }

  /**
   * Stores isDay in the shared companion flag that isCctvActive returns.
   */
  fun setDayMode(isDay: Boolean) {
    cctvActive = isDay
  }
}
