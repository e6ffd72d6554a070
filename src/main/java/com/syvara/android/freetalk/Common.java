/*
 * Shared action-bar menu logic. showPopup inflates the popup menu and routes its clicks back to
 * the activity. The activity's onMenuItemClick then delegates to the static onMenuItemClick here,
 * which maps each item to navigation or exit.
 */
package com.syvara.android.freetalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.syvara.android.freetalk.contacts.MyNumberSMSActivity;
import com.syvara.android.freetalk.core.Helper;

/**
 * The action bar's menu, shared by the screens that implement PopupMenu.OnMenuItemClickListener.
 */
public class Common {

	/**
	 * Shows the menu anchored at view. context must be the activity, which receives the clicks.
	 */
	public static void showPopup(Context context, View view) {
		PopupMenu popup = new PopupMenu(context, view);
		popup.inflate(R.menu.popup_menu);
		// The cast throws ClassCastException when context does not implement the listener, which
		// is why it must be the activity.
		popup.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) context);
		popup.show();
	}

	/**
	 * Returns true when the item was handled and false for any other id, so the caller can let it
	 * fall through. menu_exit also needs context to be an Activity.
	 */
	public static boolean onMenuItemClick(Context context, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_home:
			Helper.backToHome(context);
			return true;
		case R.id.menu_number:
			context.startActivity(new Intent(context, MyNumberSMSActivity.class));
			return true;
		case R.id.menu_report:
			context.startActivity(new Intent(context, ReportActivity.class));
			return true;
		case R.id.menu_exit:
			Helper.exitApplication((Activity) context);
			return true;
		}
		return false;
	}
}
