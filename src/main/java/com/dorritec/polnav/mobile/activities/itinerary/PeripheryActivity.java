/*
 * Declares an empty list screen that inherits all behaviour from ListItemActivity.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import com.dorritec.polnav.mobile.activities.ListItemActivity;

public class PeripheryActivity extends ListItemActivity {
}
