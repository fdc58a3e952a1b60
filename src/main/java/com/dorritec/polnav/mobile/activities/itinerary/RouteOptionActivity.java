/*
 * A list screen whose confirm step casts the inherited adapter context to the route option context
 * and returns that context's onConfirm result.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import com.dorritec.polnav.mobile.activities.ListItemActivity;
import com.dorritec.polnav.mobile.adapters.context.RouteOptionListItemAdapterContext;

public class RouteOptionActivity extends ListItemActivity {
    public boolean onConfirm() {
        return ((RouteOptionListItemAdapterContext)adapterContext).onConfirm();
    }
}
