/*
 * Shows a long toast through the owning FirstAdFragment's context whenever the bonus button is
 * clicked.
 */
package com.syvara.android.freetalk.ads;

import android.view.View;
import android.widget.Toast;

/**
 * Click on generic button
 */
class BonusClickListener implements View.OnClickListener {
	final FirstAdFragment owner;

	BonusClickListener(FirstAdFragment firstadfragment) {
		owner = firstadfragment;
	}

	@Override
	public void onClick(View view) {
		Toast.makeText(owner.context, "Bonus clicked ...",
				Toast.LENGTH_LONG).show();
	}
}
