/*
 * The number is read from NewHomeActivity's static field twice: once when the screen is built and
 * again on every tap of send. It must therefore still be set when send is tapped. Each tap sends
 * the field's current text again.
 */
package com.syvara.android.freetalk;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.SmsSender;

/**
 * Lets the user type a text and send it by the phone's SMS to NewHomeActivity.selectedContactNumber,
 * which tells whether it was sent.
 */
public class SMSActivity extends ActionBarActivity {

	EditText smsText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_activity);
		((TextView) findViewById(R.id.sms_to)).setText(NewHomeActivity.selectedContactNumber);
		smsText = (EditText) findViewById(R.id.sms_text);

		findViewById(R.id.sms_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not silent: SmsSender tells the user whether it was sent.
				SmsSender.sendSMS(NewHomeActivity.selectedContactNumber, smsText.getText().toString(), false, null, false, false, false, null);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Helper.appContext must be this screen before a send, because SmsSender takes its
		// application context from it.
		Helper.appContext = this;
	}
}
