/*
 * Shows the TV store screen by setting its layout; STORE_TITLE gives the name of an intent extra
 * key.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.R;

public class TvResourceStoreActivity extends TvActivity {

	public static final String STORE_TITLE = "category";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tv_store);
	}
}
