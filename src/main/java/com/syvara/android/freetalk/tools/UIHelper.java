/*
 * Hides a fragment found by its container id or, failing that, by the same number used as a tag,
 * matching how NewHomeActivity tags its popup ad.
 */
package com.syvara.android.freetalk.tools;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class UIHelper {

	/**
	 * Hides the fragment shown under that number, as its id or as its tag (2 or "2").
	 */
	public static void hideFragment(int id, FragmentManager fm) {
		Fragment fragment = fm.findFragmentById(id);
		if (fragment == null) {
			fragment = fm.findFragmentByTag(String.valueOf(id));
		}
		fm.beginTransaction().hide(fragment).commit();
	}

}
