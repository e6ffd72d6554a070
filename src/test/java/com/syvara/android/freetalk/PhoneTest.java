/*
 * Checks Moroccan number entry and validation after a launch that picks Morocco. The pad groups
 * digits in pairs behind the "06 " prefix and enables ok only once the number is complete.
 * Helper.newValidate turns accepted input into +212 form and returns null for the rest.
 * Helper.getCountryIndex switches SplashScreen.CN_PREFIX, and the rules follow the new country.
 */
package com.syvara.android.freetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.syvara.android.freetalk.contacts.ContactsListActivity;
import com.syvara.android.freetalk.core.Helper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

	@Test
	public void thePadGroupsTheDigitsOfTheChosenCountry() throws Exception {
		AppRun.launch("Morocco");
		NewHomeActivity.selectedMode = 0;
		ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		EditText number = (EditText) contacts.findViewById(R.id.number_dial_txt);
		assertEquals("06 ", number.getText().toString());
		// ok stays disabled through the first seven digits. The eighth, 7, completes 0610234567,
		// shown in pairs.
		for (int key : new int[] { R.id.number_dial_1, R.id.number_dial_0, R.id.number_dial_2, R.id.number_dial_3, R.id.number_dial_4,
				R.id.number_dial_5, R.id.number_dial_6 }) {
			assertFalse(contacts.findViewById(R.id.number_dial_ok).isEnabled());
			contacts.findViewById(key).performClick();
		}
		contacts.findViewById(R.id.number_dial_7).performClick();
		assertEquals("06 10 23 45 67 ", number.getText().toString());
		assertTrue(contacts.findViewById(R.id.number_dial_ok).isEnabled());
		// back removes the last digit together with the trailing space.
		contacts.findViewById(R.id.number_dial_back).performClick();
		assertEquals("06 10 23 45 6", number.getText().toString());
		contacts.findViewById(R.id.number_dial_plus).performClick();
		assertTrue(number.getText().toString().contains("6+"));
	}

	@Test
	public void numbersAreValidatedForTheCountry() throws Exception {
		AppRun.launch("Morocco");
		NewHomeActivity.selectedMode = 0;
		assertEquals("+212612345678", Helper.newValidate("06 12 34 56 78"));
		// Spaces, dashes, dots and brackets are dropped, and the 00212 lead is read as +212.
		assertEquals("+212612345678", Helper.newValidate("00212 6-12.34(56)78"));
		assertNull("not a mobile prefix", Helper.newValidate("0512345678"));
		assertNull("too long", Helper.newValidate("+2126123456789"));
		assertNull("too short", Helper.newValidate("0612"));
		// A number already in another country's international form comes back unchanged.
		assertEquals("another country's number is kept", "+33612345678", Helper.newValidate("+33612345678"));
		List<CharSequence> contacts = Arrays.<CharSequence>asList("0612345678", "1234", "+33612345678");
		// Invalid entries are dropped and the rest normalised, in their original order.
		assertEquals(Arrays.asList("+212612345678", "+33612345678"), Helper.filterListContacts(contacts));

		// After switching to France the prefix is 33, and 0512345678 is accepted there.
		Helper.getCountryIndex("FR");
		assertEquals("33", SplashScreen.CN_PREFIX);
		assertEquals("+33512345678", Helper.newValidate("0512345678"));
	}
}
