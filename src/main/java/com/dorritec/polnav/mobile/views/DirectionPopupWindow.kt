/*
 * Shows a full-screen popup built from direction_popup_window, with an image, a title and a cancel
 * button. Builder constructs the popup itself and passes itself in, so the cancel listener reads
 * builder.callback only when clicked. A callback set with withCallback after construction
 * therefore still runs. show anchors the popup at the center of the host activity's decor view,
 * found by unwrapping the context, or at contentView when no activity is found.
 */
package com.dorritec.polnav.mobile.views

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.dorritec.polnav.mobile.R

class DirectionPopupWindow(context: Context, builder: Builder? = null) : PopupWindow() {
    /**
     * Resolved once at construction; a context with no Activity in its wrapper chain leaves this
     * null.
     */
    private val hostActivity: Activity? = findActivity(context)

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.direction_popup_window, null)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isOutsideTouchable = true
        // Clicking cancel dismisses the popup first and then runs the builder's callback, if any.
        contentView.findViewById<View>(R.id.cancel_button).setOnClickListener { onCancelClicked(this, builder, it) }
        setBackgroundDrawable(null)
    }

    fun show() {
        val anchor = hostActivity?.window?.decorView ?: contentView
        showAtLocation(anchor, Gravity.CENTER, 0, 0)
    }

    companion object {
        /**
         * Follows baseContext through nested ContextWrappers; a ContextThemeWrapper around an
         * Activity yields that Activity, and an application context yields null.
         */
        private tailrec fun findActivity(context: Context?): Activity? = when (context) {
            is Activity -> context
            is ContextWrapper -> findActivity(context.baseContext)
            else -> null
        }

        private fun onCancelClicked(popup: DirectionPopupWindow, builder: Builder?, v: View) {
            with(popup) {
                dismiss()
                builder?.callback?.invoke()
            }
        }
    }

    class Builder(val context: Context) {
        /**
         * The popup and its content view exist once the Builder is made, so withImage and
         * withTitle write straight into the inflated views.
         */
        val popup = DirectionPopupWindow(context, this)
        var callback: () -> Unit = {}

        fun withCallback(callback: () -> Unit) = apply {
            this.callback = callback
        }

        fun withImage(bitmap: Bitmap) = apply { popup.contentView.findViewById<ImageView>(R.id.image).setImageBitmap(bitmap) }

        fun withTitle(title: String) = apply { popup.contentView.findViewById<TextView>(R.id.title).text = title }

        companion object {
            fun create(context: Context) = Builder(context)
        }
    }
}
