/*
 * Shows an agreement text whose string id, title and product id come from the launching intent,
 * and returns RESULT_OK or RESULT_CANCELED to the caller. Scroll and layout callbacks on the
 * scroll view both run updateAgreeButtonState, which enables the agree button once the check view
 * is on screen. Pressing agree looks the product up in the purchase info. When MapVersionConfig
 * reports the motorcycle map as outdated, the final result goes through a warning dialog instead
 * of finishing at once.
 */
package com.dorritec.polnav.mobile.activities;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.MapVersionConfig;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;

import java.util.Date;

public class AgreePageActivity extends BasicActivity {
    private View agreeCheckView;
    private Button agreeButton;

    /**
     * The map size extra fills the warning message's format argument, and the empty string is used
     * when there are no extras at all. Only the positive button sets RESULT_OK and finishes, so
     * any other button leaves this page open with no result set here.
     */
    private void showMapWarningDialog() {
        String mapType = "";
        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
            mapType = extras.getString("agree_page_new_map_size");

        DialogHelper.showConfirmTextDialog(this,
            this.getString(R.string.message_title),
            String.format("%s",
                String.format(this.getResources().getString(R.string.moto_map_warning_message),
                    mapType)),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            AgreePageActivity.this.setResult(RESULT_OK);
                            finish();
                            break;

                        default:
                            break;
                    }
                }
            });
    }

    /**
     * Works as a one-way latch: once enabled, the button is never disabled here, and the early
     * return skips the visibility check on every later scroll or layout pass.
     */
    private void updateAgreeButtonState() {
        if (this.agreeButton.isEnabled())
            return;

        Rect scrollBounds = new Rect();
        // getGlobalVisibleRect returns true when any part of the check view is visible on screen.
        // The button therefore enables as soon as that view is scrolled into sight, or on a layout
        // pass if the text needs no scrolling at all.
        boolean isVisible = this.agreeCheckView.getGlobalVisibleRect(scrollBounds);

        if (isVisible)
            this.agreeButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // 按下Android返回鍵時，設定傳回值為RESULT_CANCELED
        this.setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.agree_page_activity);

        TextView agreeMessageView = (TextView) this.findViewById(R.id.agree_page_message);
        // Falls back to 0 when the extra is absent, so callers must pass a real string resource id
        // for setText to resolve.
        int agreeMessageId = this.getIntent().getIntExtra("agree_page_message_id", 0);

        agreeMessageView.setText(agreeMessageId);

        this.agreeButton = (Button) this.findViewById(R.id.agree_page_button);

        this.agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String productId = AgreePageActivity.this.getIntent().getStringExtra("agree_page_product_id");
                PurchaseInfo purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo();
                // The result of findByUniqueMapArea is used without a null check, so the product
                // id extra must match a known map area.
                purchaseInfo = purchaseInfo.findByUniqueMapArea(productId);

                String productName = purchaseInfo.getUniqueName();
                Date lastPurchaseDate = purchaseInfo.getRecord().getDate();

                // 摩托車地圖版本不符時，先顯示警告對話框
                if (!MapVersionConfig.getInstance()
                    .isMotorMapUpToDate(productName, lastPurchaseDate)) {
                    // Returns without finishing; the dialog's positive button then sets RESULT_OK
                    // and closes the page.
                    AgreePageActivity.showWarningDialogFor(AgreePageActivity.this);
                    return;
                }
                AgreePageActivity.this.setResult(RESULT_OK);
                AgreePageActivity.this.finish();
            }
        });

        this.agreeCheckView = this.findViewById(R.id.agree_page_check);

        ScrollView scrollView = (ScrollView) this.findViewById(R.id.agree_page_scroll);

        // 捲動時要更新「同意」按鈕的狀態
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                AgreePageActivity.this.updateAgreeButtonState();
            }
        });

        // 版面變動時也要更新「同意」按鈕的狀態
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                AgreePageActivity.this.updateAgreeButtonState();
            }
        });

        // Callers may pass their own title resource id; otherwise the default agreement title is
        // used.
        int title = this.getIntent().getIntExtra("agree_page_title_id", R.string.agree_page_title);
        this.setTitleResource(title);
    }

    /**
     * Package-level static entry points that forward to the private dialog and button-state
     * methods of the given instance.
     */
    static void showWarningDialogFor(AgreePageActivity activity) {
        activity.showMapWarningDialog();
    }

    static void refreshAgreeButtonFor(AgreePageActivity activity) {
        activity.updateAgreeButtonState();
    }
}
