/*
 * A compound view that inflates the eta_text_view layout and shows an ETA as a value plus a unit.
 * The initial texts come from the ETAView styled attributes at construction. Later updates go
 * through updateValueAndUnit, which picks split or combined display from the current
 * configuration.
 */
package com.dorritec.polnav.mobile.views

import android.content.Context
import android.content.res.Configuration
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorritec.polnav.mobile.R
import kotlin.jvm.JvmOverloads

class ETAView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Property initializers run before init, so both TextViews exist when the attribute values are
     * applied.
     */
    private val view = inflate(context, R.layout.eta_text_view, this)
    private val valueText = view.findViewById<TextView>(R.id.eta_format_value)
    private val unitText = view.findViewById<TextView>(R.id.eta_format_unit)

    init {
        context.theme
            .obtainStyledAttributes(attrs, R.styleable.ETAView, 0, 0)
            .run {
                try {
                    // Index 2 holds the value text, index 1 the unit text
                    updateValueAndUnit(
                        getString(2)!!,
                        getString(1)!!
                    )
                } finally {
                    recycle()
                }
            }
    }

    fun updateValueAndUnit(value: String, unit: String) {
        val config = resources.configuration

        // Large screens in landscape show value and unit in separate views
        if (config.smallestScreenWidthDp >= 600 && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            valueText.text = value
            unitText.text = unit
            return
        }

        // Otherwise the unit is appended to the value inside valueText at half size, and unitText
        // is left as it was. With "12" and "min", the span covers characters 2 to 5.
        valueText.setText(SpannableStringBuilder().apply {
            append(value)
            append(unit)
            setSpan(
                RelativeSizeSpan(0.5f),
                value.length,
                (value.length + unit.length),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        })
    }

    companion object {
        const val TAG = "ETAView"
    }
}
