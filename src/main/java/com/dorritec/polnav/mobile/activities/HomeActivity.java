/*
 * Adds no behavior of its own; creation passes straight to PolnavMapActivity.
 */
package com.dorritec.polnav.mobile.activities;

import android.os.Bundle;

public class HomeActivity extends PolnavMapActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
