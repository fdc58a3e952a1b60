/*
 * Inflates the map_info_detail_view layout into itself and offers setters for the text views it
 * contains. The name, version and date views take text, while the GS, ISBN and vendor views can
 * only be shown or hidden. Each text setter writes an empty string for null or empty input, so a
 * reused view never keeps the previous item's text. The view fields are set in initLayout, the
 * hook overridden from BaseItemView, and stay null until it runs.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class MapInfoDetailView extends BaseItemView {
    private TextView nameView;
    private TextView versionView;
    private TextView itemDateView;
    private TextView gsView;
    private TextView vendorView;
    private TextView isbnView;

    public MapInfoDetailView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout(Context context) {
        // attachToRoot is true, so the inflated views become children of this view and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.map_info_detail_view, this, true);

        nameView = (TextView) findViewById(R.id.map_info_detail_view_item_name);
        versionView = (TextView) findViewById(R.id.map_info_detail_view_item_version);
        itemDateView = (TextView) findViewById(R.id.map_info_detail_view_item_date);
        vendorView = (TextView) findViewById(R.id.map_info_detail_view_item_vendor);
        gsView = (TextView) findViewById(R.id.map_info_detail_view_item_gs);
        isbnView = (TextView) findViewById(R.id.map_info_detail_view_item_isbn);
    }

    /**
     * @param vis true for {@link View#VISIBLE}, false for {@link View#GONE}
     */
    public void setGSVisible(boolean vis) {
        // Hidden means GONE, so the row also gives up its space in the layout.
        if (vis) {
            gsView.setVisibility(View.VISIBLE);
        } else {
            gsView.setVisibility(View.GONE);
        }
    }

    /**
     * @param vis true for {@link View#VISIBLE}, false for {@link View#GONE}
     */
    public void setISBNVisible(boolean vis) {
        if (vis) {
            isbnView.setVisibility(View.VISIBLE);
        } else {
            isbnView.setVisibility(View.GONE);
        }
    }

    public void setNameString(String nameString) {
        if (nameString != null && !nameString.isEmpty()) {
            nameView.setText(nameString);
        } else {
            nameView.setText("");
        }
    }

    public void setPublishedDateString(String dateString) {
        if (dateString != null && !dateString.isEmpty()) {
            itemDateView.setText(dateString);
        } else {
            itemDateView.setText("");
        }
    }

    /**
     * Writes to the same nameView as setNameString, so whichever method is called last wins. A
     * non-empty key is passed through ResourceHelper.getStringId, and its result is handed to
     * setText.
     */
    public void setTextName(String nameString) {
        if (nameString != null && !nameString.isEmpty()) {
            nameView.setText(ResourceHelper.getInstance().getStringId(nameString));
        } else {
            nameView.setText("");
        }
    }

    /**
     * @param vis true for {@link View#VISIBLE}, false for {@link View#GONE}
     */
    public void setVendorVisible(boolean vis) {
        if (vis) {
            vendorView.setVisibility(View.VISIBLE);
        } else {
            vendorView.setVisibility(View.GONE);
        }
    }

    public void setVersionString(String versionString) {
        if (versionString != null && !versionString.isEmpty()) {
            versionView.setText(versionString);
        } else {
            versionView.setText("");
        }
    }

}
