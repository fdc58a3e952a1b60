/*
 * Shows today's freeway mileage from ItineraryManager together with the fare derived from it. Each
 * timeout of a CountdownTimer built with 1000 runs updateFees again. The timer is created and
 * started in onCreate, restarted in onResume when not running, and stopped in onDestroy. If
 * onCreate skips setup because of saved state or an application that is not ready, the timer and
 * views stay null and onResume does nothing.
 */
package com.dorritec.polnav.mobile.activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.manager.ItineraryManager;

import java.math.BigDecimal;

public class FreewayPaymentActivity extends BasicActivity implements CountdownTimer.TimeoutListener {
    /**
     * Mileage up to and including this value costs nothing, and this constant is also what the
     * preferential-mileage label shows.
     */
    private final static float FREE_DISTANCE_KM = 20.0f;

    /**
     * Above this mileage the fare switches from the middle-tier rate to a fixed base plus a
     * per-kilometre amount.
     */
    private final static float TIER_DISTANCE_KM = 200.0f;

    private final static float LONG_TERM_RATE = 0.30000007f;

    private final ItineraryManager fareCalculator = ItineraryManager.getInstance();
    private CountdownTimer fareUpdater = null;

    private TextView todayMileageView;
    private TextView totalPaymentView;
    private TextView freewayMileageView;
    private TextView longTermView;

    private String formatCurrency(double amount) {
        // Math.round gives a whole number, so 95.6 becomes "96" before the currency suffix.
        return Math.round(amount) + this.getResources().getString(R.string.ntd);
    }

    /**
     * Goes through Double.toString so BigDecimal rounds the printed decimal rather than the exact
     * binary value; 20.0 becomes "20.00" plus the km suffix.
     */
    private String formatDistance(double kilometers) {
        String text = Double.toString(kilometers);
        BigDecimal asDecimal = new BigDecimal(text);

        return asDecimal.setScale(2, BigDecimal.ROUND_HALF_UP) + this.getResources().getString(R.string.km);
    }

    private void updateFees() {
        float totalMileage = this.fareCalculator.getFreewayPaymentTotal();
        this.todayMileageView.setText(this.formatDistance(totalMileage));

        float totalPayment = 0.0f;
        float longTermPreferential = 0.0f;
        float freewayPreferential = 0.0f;

        // Both comparisons are strict, so exactly 20 km pays 0 and exactly 200 km still uses the
        // middle tier. Traced: 100 km pays (100 − 20) × 1.2 = 96. 250 km pays 216.00002 + (250 −
        // 200) × 0.9 = 261.00002, shown as 261, with a long-term figure of 50 × LONG_TERM_RATE ≈
        // 15. The long-term figure is only displayed and is not subtracted from the total.
        if (FREE_DISTANCE_KM < totalMileage) {
            if (TIER_DISTANCE_KM < totalMileage) {
                float longTermMileage = totalMileage - TIER_DISTANCE_KM;
                longTermPreferential = longTermMileage * LONG_TERM_RATE;
                freewayPreferential = longTermMileage * 0.9f;
                totalPayment = 216.00002f + freewayPreferential;
            } else {
                float paidMileage = totalMileage - FREE_DISTANCE_KM;
                totalPayment = paidMileage * 1.2f;
            }
        }

        // This label always shows the constant free distance, not a value taken from the
        // itinerary.
        this.freewayMileageView.setText(this.formatDistance(FREE_DISTANCE_KM));
        this.longTermView.setText(this.formatCurrency(longTermPreferential));
        this.totalPaymentView.setText(this.formatCurrency(totalPayment));
    }

    @Override
    public void onTimeout(CountdownTimer sender) {
        this.updateFees();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null && application.isReady())
        {
            this.setContentView(R.layout.freeway_list_view);

            this.setTitleResource(R.string.freeway_payment);

            this.todayMileageView = (TextView) this.findViewById(R.id.freeway_list_today_total_mileage);
            this.freewayMileageView = (TextView) this.findViewById(R.id.freeway_list_freeway_preferential_mileage);
            this.longTermView = (TextView) this.findViewById(R.id.freeway_list_long_term_preferential);
            this.totalPaymentView = (TextView) this.findViewById(R.id.freeway_list_total_payment_value);

            LinearLayout todayMileageLayout = (LinearLayout) this.findViewById(R.id.freeway_list_today_total_mileage_layout);
            LinearLayout freewayMileageLayout = (LinearLayout) this.findViewById(R.id.freeway_list_freeway_preferential_mileage_layout);
            LinearLayout longTermLayout = (LinearLayout) this.findViewById(R.id.freeway_list_long_term_preferential_layout);
            LinearLayout totalPaymentLayout = (LinearLayout) this.findViewById(R.id.freeway_list_total_payment_value_layout);

            MobileApplication.getInstance().applyLayoutStyle(todayMileageLayout);
            MobileApplication.getInstance().applyLayoutStyle(freewayMileageLayout);
            MobileApplication.getInstance().applyLayoutStyle(longTermLayout);
            MobileApplication.getInstance().applyLayoutStyle(totalPaymentLayout);

            this.updateFees();

            // Passes this activity as the timeout listener, so each timeout reruns updateFees on
            // the views found above.
            this.fareUpdater = new CountdownTimer(1000, this);
            this.fareUpdater.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ((this.fareUpdater != null) && this.fareUpdater.isRunning()) {
            this.fareUpdater.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only a timer created in onCreate is restarted, and only when it is not already running,
        // so start is not called on a running timer.
        if ((this.fareUpdater != null) && !this.fareUpdater.isRunning()) {
            this.fareUpdater.start();
        }
    }
}
