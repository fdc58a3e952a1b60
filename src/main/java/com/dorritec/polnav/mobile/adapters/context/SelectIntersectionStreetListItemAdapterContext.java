/*
 * Shows the streets crossing the chosen street, taken from a PolnavSmartInputIntersectionStreet,
 * narrowed by substring search text. rebuildStreetList copies every intersection into
 * IntersectionStreet entries that keep their original index. applyFilter removes non-matching
 * entries in place and sets itemCount to what remains. onSearchTextChanged rebuilds only when the
 * new text does not extend the previous one; otherwise it narrows the current list. A click maps
 * the list position back to the original index, selects it on the input, and fills the map bundle
 * through prepareAddressBundle.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavSmartInputIntersectionStreet;
import com.dorritec.polnav.mobile.views.ListItemView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class SelectIntersectionStreetListItemAdapterContext extends SearchListItemAdapterContext {

    /**
     * Filtering removes entries, so list positions can differ from the input's intersection
     * indices; each entry's index field keeps that mapping.
     */
    private final ArrayList<IntersectionStreet> intersectionStreets = new ArrayList<IntersectionStreet>();

    /**
     * Holds the last search text in uppercase, so the prefix comparison in onSearchTextChanged
     * works on the same case.
     */
    private String filterText = "";

    /**
     * Runs under the list's lock, removes entries whose street name fails the filter, counts the
     * rest into itemCount and notifies the adapter.
     */
    private void applyFilter(String text) {
        synchronized (intersectionStreets) {
            Iterator<IntersectionStreet> it = intersectionStreets.iterator();
            int rows = 0;

            while (it.hasNext()) {
                IntersectionStreet intersectionStreet = it.next();

                if (!matchesFilter(intersectionStreet.streetName, text)) {
                    it.remove();
                } else {
                    ++rows;
                }
            }

            itemCount = rows;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null input gives an empty list. itemCount is not changed here; it is set later by
     * applyFilter.
     */
    private void rebuildStreetList() {
        PolnavSmartInputIntersectionStreet input = (PolnavSmartInputIntersectionStreet) keyboardInput;
        int intersectionCount = 0;

        if (input != null)
            intersectionCount = input.getIntersectionCount();

        intersectionStreets.clear();
        synchronized (intersectionStreets) {
            for (int i = 0; i < intersectionCount; ++i) {
                intersectionStreets.add(new IntersectionStreet());
                IntersectionStreet intersectionStreet = intersectionStreets.get(i);

                intersectionStreet.streetName = input.getIntersectionAt(i);
                // Every entry shows the input's selected city as its detail text.
                intersectionStreet.areaName = input.getSelectedCity();
                intersectionStreet.index = i;
            }
        }
    }

    /**
     * A case-sensitive substring test against the uppercased filter text; empty text matches every
     * street.
     */
    private boolean matchesFilter(String streetName, String text) {
        return streetName.contains(text);
    }

    @Override
    public void onCreateView() {
        super.onCreateView();
        rebuildStreetList();
    }

    @Override
    public void onSearchTextChanged(String searchText) {
        boolean textChanged;
        String uppercaseSearchText = searchText.toUpperCase(Locale.US);

        // a new text that only extends the previous one can narrow the current list
        textChanged = (uppercaseSearchText.length() < filterText.length() ||
                filterText.length() == 0 ||
                !uppercaseSearchText.substring(0, filterText.length()).contentEquals(filterText));

        // The prefix comparison above used the previous value, so it can only be replaced
        // afterwards.
        filterText = uppercaseSearchText;

        // For example, going from "AB" to "ABC" only narrows the current list, while going from
        // "ABC" to "AB" or to "XY" rebuilds the full list before filtering.
        if (textChanged) {
            rebuildStreetList();
            applyFilter(filterText);
        } else {
            applyFilter(uppercaseSearchText);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds from the input and reapplies the stored filter, so itemCount matches the filtered
     * list.
     */
    @Override
    public void refresh() {
        onCreateView();
        applyFilter(filterText);
    }

    @Override
    public void selectItem(int pos) {

    }

    /**
     * pos indexes the filtered list. The stored index selects the intersection on the input, and 0
     * is returned when that intersection has no point.
     */
    @Override
    public int handleItemClick(View view, View rowMainView, int pos, Bundle args) {
        IntersectionStreet intersectionStreet = intersectionStreets.get(pos);
        PolnavSmartInputIntersectionStreet input = (PolnavSmartInputIntersectionStreet) keyboardInput;

        Point point = input.getIntersectionPoint(intersectionStreet.index);

        input.setSelectedIndex(intersectionStreet.index);

        if (point != null) {
            prepareAddressBundle(args, input.getSelectedIndex());
            targetScreen = ActivityLauncher.POLNAV_MAP_CLASS_NAME;
            return 1;
        }

        return 0;
    }

    @Override
    public void bindItemView(View view, int pos) {
        ListItemView itemView = (ListItemView) view;
        IntersectionStreet intersectionStreet = intersectionStreets.get(pos);

        itemView.setTextLabelString(intersectionStreet.streetName);
        itemView.setDetailTextLabelString(intersectionStreet.areaName);
        itemView.setAccessoryImageResourceWithVisibility(R.drawable.forward_arrow, View.INVISIBLE);
    }

    /**
     * One visible row. index is its position in the input's intersection list.
     */
    private class IntersectionStreet {
        public int index;
        public String streetName;
        public String areaName;
    }
}
