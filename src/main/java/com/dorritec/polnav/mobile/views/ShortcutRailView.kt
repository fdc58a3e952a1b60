/*
 * A ConstraintLayout that shows or hides a shortcut rail by moving a guideline, fading a scrim and
 * rotating a control button. expand and collapse set the guideline at once, animate the button and
 * scrim over 300 ms, store the result in state and tell the listener. They are called from a
 * button click, from a fling and from a press that is held briefly. A scroll instead drags the
 * guideline and scrim alpha along with the finger and leaves state unchanged. Orientation is read
 * once at construction and chooses the percentages, angles and axis used.
 */
package com.dorritec.polnav.mobile.views

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.GestureDetectorCompat
import com.dorritec.polnav.mobile.R
import com.dorritec.polnav.mobile.app.MobileApplication

class ShortcutRailView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), GestureDetector.OnGestureListener {

    val view = inflate(context, R.layout.rail_view_layout, this)

    private val shortcutControlButton: ImageView = findViewById(R.id.shortcut_control_button)
    private val guideline: Guideline = view.findViewById(R.id.guide_line)
    private val scrim: View = view.findViewById(R.id.shortcut_scrim)

    /**
     * Holds STATE_OPEN or STATE_CLOSED. Only expand and collapse change it, and the click handler
     * uses it to choose between them.
     */
    var state = STATE_CLOSED

    var shortRailViewStateListener: StateListener? = null

    interface StateListener {
        /**
         * @param state  STATE_OPEN or STATE_CLOSED
         */
        fun onStateChanged(state: Int)

        fun onPositionChanged(positionOffset: Float)
    }

    init {
        shortcutControlButton.setOnClickListener {
            if (state == STATE_CLOSED) expand() else collapse()
        }
    }

    fun collapse() {
        // Runs before the early return, so the application flag is cleared even when the rail is
        // already closed.
        MobileApplication.getInstance().setShortcutRailOpen(false)
        if (state == STATE_CLOSED) {
            return
        }

        val rot = ObjectAnimator.ofFloat(
            shortcutControlButton, "rotation",
            if (isPortrait) 180f else 270f
        )
        rot.duration = 300L
        rot.start()

        val params = guideline.layoutParams as LayoutParams
        // The guideline jumps straight to its closed position without animation: 1.0 in portrait,
        // 0.0 in landscape. Only the button and scrim animate.
        params.guidePercent = if (isPortrait) GUIDE_PERCENT_MAX else GUIDE_PERCENT_MIN
        guideline.layoutParams = params

        val animator = ObjectAnimator.ofFloat(scrim, "alpha", 0f)
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = 300
        animator.start()
        state = STATE_CLOSED
        shortRailViewStateListener?.onStateChanged(state)
    }

    fun expand() {
        if (state == STATE_OPEN) {
            return
        }

        val rot = ObjectAnimator.ofFloat(
            shortcutControlButton, "rotation",
            if (isPortrait) 0f else 90f
        )
        rot.duration = 300L
        rot.start()

        val params = guideline.layoutParams as LayoutParams
        // Portrait opens to 0.58 of the layout and landscape to 0.32, the same values onScroll
        // uses as its clamp limits.
        params.guidePercent =
            if (isPortrait) PORTRAIT_OPEN_PERCENT else LANDSCAPE_OPEN_PERCENT
        guideline.layoutParams = params

        val animator = ObjectAnimator.ofFloat(scrim, "alpha", 1f)
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.duration = 300
        animator.start()
        state = STATE_OPEN
        shortRailViewStateListener?.onStateChanged(state)
    }

    // ---------------   GestureLister for View  --------------  //
    override fun onFling(
        e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float
    ): Boolean {
        // Portrait reacts to the vertical axis, where a downward fling (positive velocityY)
        // closes. Landscape reacts to the horizontal axis, where a rightward fling opens.
        if (isPortrait) {
            if (velocityY > 0)
                collapse()
            else
                expand()
        } else {
            if (velocityX > 0)
                expand()
            else
                collapse()
        }
        return true
    }

    /**
     * Any press held long enough to count as a show-press closes the rail.
     */
    override fun onShowPress(motionEvent: MotionEvent) {
        collapse()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Takes the event away from child views only when the detector reports it consumed.
        if (detector.onTouchEvent(event)) {
            return true
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (detector.onTouchEvent(event)) {
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDown(motionEvent: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(
        event: MotionEvent?, event2: MotionEvent, distanceX: Float, distanceY: Float
    ): Boolean {
        val params = guideline.layoutParams as LayoutParams
        var op = if (isPortrait) {
            // Converts the raw pointer coordinate into a fraction of the view's size. For example,
            // rawY 400 with a height of 1000 gives 0.4.
            event2.rawY / screenHeight
        } else {
            event2.rawX / screenWidth
        }
        if (isPortrait) {
            // Alpha is set from the value before clamping. With op 0.4 the alpha is 0.6, and op is
            // then raised to 0.58.
            val animator = ObjectAnimator.ofFloat(scrim, "alpha", 1 - op)
            animator.duration = 0L
            animator.start()
            if (op < PORTRAIT_OPEN_PERCENT) {
                op = PORTRAIT_OPEN_PERCENT
            } else if (op > GUIDE_PERCENT_MAX) {
                op = GUIDE_PERCENT_MAX
            }
        } else {
            // In landscape the alpha follows op directly. For example, rawX 500 with a width of
            // 1000 gives alpha 0.5, and the guideline is then clamped to 0.32.
            val animator = ObjectAnimator.ofFloat(scrim, "alpha", op)
            animator.duration = 0L
            animator.start()
            if (op > LANDSCAPE_OPEN_PERCENT) {
                op = LANDSCAPE_OPEN_PERCENT
            } else if (op < GUIDE_PERCENT_MIN) {
                op = GUIDE_PERCENT_MIN
            }
        }
        params.guidePercent = op
        guideline.layoutParams = params

        // Returning false leaves the scroll unconsumed, so the detector does not claim it.
        return false
    }

    override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(motionEvent: MotionEvent) {
    }

    // ---------------- Util ---------------- //
    private val isPortrait: Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * The lazy delegate caches the view's height on first read, so later size changes are not
     * reflected in the fractions computed by onScroll.
     */
    val screenHeight by lazy {
        this.height
    }

    val screenWidth by lazy {
        this.width
    }

    companion object {
        private const val TAG = "Shortcut"
        const val STATE_OPEN = 1
        const val STATE_CLOSED = 0
        const val PORTRAIT_OPEN_PERCENT = 0.58f
        const val LANDSCAPE_OPEN_PERCENT = 0.32f
        const val GUIDE_PERCENT_MIN = 0.0f
        const val GUIDE_PERCENT_MAX = 1.0f
    }

    //-------------- Gesture --------------
    var detector: GestureDetectorCompat = GestureDetectorCompat(context, this)
}
