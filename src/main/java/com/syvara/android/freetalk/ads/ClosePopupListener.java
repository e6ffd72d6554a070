/*
 * Closes the popup ad by hiding the VIEW_POPUP_AD fragment through the fragment manager of the
 * PopupAdFragment it was built with.
 */
package com.syvara.android.freetalk.ads;

import android.view.View;

import com.syvara.android.freetalk.core.AppConstants;
import com.syvara.android.freetalk.tools.UIHelper;

class ClosePopupListener implements View.OnClickListener {
	
	final PopupAdFragment owner;
	ClosePopupListener(PopupAdFragment popupadfragment) {
		owner=popupadfragment;
	}

	@Override
	public void onClick(View v) {
		// Any failure is printed and swallowed, so the popup simply stays open.
		try {
			UIHelper.hideFragment(AppConstants.VIEW_POPUP_AD, owner.getFragmentManager());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
};
