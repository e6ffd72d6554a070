/*
 * Starts NewHomeActivity from the owning FirstAdFragment when clicked; the ad activity itself is
 * not finished here.
 */
package com.syvara.android.freetalk.ads;

import android.content.Intent;
import android.view.View;

import com.syvara.android.freetalk.NewHomeActivity;

/**
 * Redirect to NewHomeActivity
 */
class GoHomeClickListener implements View.OnClickListener {

	final FirstAdFragment owner;

	GoHomeClickListener(FirstAdFragment firstadfragment) {
		owner = firstadfragment;
	}

	@Override
	public void onClick(View view) {
		Intent i = new Intent(owner, NewHomeActivity.class);
		owner.startActivity(i);
	}
}
