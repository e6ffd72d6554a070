/*
 * Only inflates contacts_list. It is started for a result with code 8811 from the home screen and
 * 5656 from AL.checkUserSMSReceived.
 */
package com.syvara.android.freetalk.contacts;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.syvara.android.freetalk.R;

/**
 * The screen where the number is chosen: it holds the dial pad (KeyBoardFragment), which stores
 * the number and finishes it.
 */
public class ContactsListActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_list);
	}
}
