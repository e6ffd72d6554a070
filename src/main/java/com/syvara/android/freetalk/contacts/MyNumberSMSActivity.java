/*
 * Lets the user enter and confirm their own phone number as a standalone activity, using the same
 * dial-pad layout, key handling and grouping logic as KeyBoardFragment. onCreate wires everything.
 * It presets the field, then prefers a previously stored number, and in test mode a fixed one. OK
 * opens a confirmation dialog. Confirming stores the Helper.newValidate result in
 * AppSettings.$USR_MOBILE and NewHomeActivity.selectedContactNumber, the other choice clears that
 * selection, and either one closes the activity. The activity also publishes itself through the
 * static cc and Helper.appContext.
 */
package com.syvara.android.freetalk.contacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvara.android.freetalk.NewHomeActivity;
import com.syvara.android.freetalk.R;
import com.syvara.android.freetalk.SplashScreen;
import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.AppSettings;

public class MyNumberSMSActivity extends ActionBarActivity {
	/**
	 * A press tints the background with color and release clears it. Returning false lets the
	 * click listener set later still fire.
	 */
	public static void buttonEffect(View button, final int color){
	    button.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN: {
	                    v.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	                    v.invalidate();
	                    break;
	                }
	                case MotionEvent.ACTION_UP: {
	                    v.getBackground().clearColorFilter();
	                    v.invalidate();
	                    break;
	                }
	            }
	            return false;
	        }
	    });
	}
	
	/**
	 * Set to this activity in onCreate so other code can reach it through a static field.
	 */
	public static Context cc;

	EditText numberTxt;
	Button validate;
	/**
	 * Index order is relied on below: 0 to 9 append their own index, 10 is plus and 11 is
	 * backspace.
	 */
	private int[] buttonIds = new int[] { R.id.number_dial_0, R.id.number_dial_1,
			R.id.number_dial_2, R.id.number_dial_3, R.id.number_dial_4,
			R.id.number_dial_5, R.id.number_dial_6, R.id.number_dial_7,
			R.id.number_dial_8, R.id.number_dial_9,
			R.id.number_dial_plus, R.id.number_dial_back };

	/**
	 * Counts characters with spaces ignored and appends a space at fixed counts. Plain input
	 * "0612" reaches 4 and gets a space. For text starting with "+" or CN_00, len is CN_PREFIX
	 * length plus 2. In the "+" form, len-1 matches "+" plus CN_PREFIX, so a space follows the
	 * prefix; the next space comes after one more digit, and the rest is grouped in pairs.
	 */
	public void addSpaceNumbers(String s){
		boolean suppressPrefix = false;
		if(s.toString().startsWith("+") || s.toString().startsWith(SplashScreen.CN_00)){
			suppressPrefix = true;
		}
		int dist = s.toString().replaceAll(" ", "").length();
		if(suppressPrefix){
			int len = SplashScreen.CN_PREFIX.length()+2;
            if (dist == len+10 || dist == len+8 || dist == len+6 || dist == len+4 || dist == len+2 || dist == len || dist ==len-1) {
				numberTxt.setText(numberTxt.getText().toString()+" ");
            }
        }else{
            if (dist == 10 || dist == 8 || dist == 6 || dist == 4 || dist == 2 || dist == 0 || dist ==-1) {
				numberTxt.setText(numberTxt.getText().toString()+" ");
            }//normal numbers
		}
	}
	
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Helper.appContext is pointed back at this activity whenever it starts or receives a result.
	    Helper.appContext = this;
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  Helper.appContext = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cc = this;
		setContentView(R.layout.fragment_activity_keyboard);
		getSupportActionBar().setTitle(R.string.numero_sms);
		
        numberTxt = (EditText) findViewById(R.id.number_dial_txt);
        validate = (Button) findViewById(R.id.number_dial_ok);
        
        // The preset is either CN_TRUNK with the single mobile prefix, or "+" with CN_PREFIX, each
        // followed by a space.
        if(!SplashScreen.CN_MOBILE_PREFIXS.equals("*") && (SplashScreen.CN_MOBILE_PREFIXS).length()==1){
        	numberTxt.setText(SplashScreen.CN_TRUNK + SplashScreen.CN_MOBILE_PREFIXS +" ");
        }else{
        	numberTxt.setText("+"+SplashScreen.CN_PREFIX+" ");
        }
        
        numberTxt.setSelection(numberTxt.getText().length());
        numberTxt.setTextSize(30);
        
        // A stored number from an earlier confirmation replaces the preset. OK is enabled directly
        // because the watcher is only attached further down.
        if(AppSettings.$USR_MOBILE.stringValue()!=null){
        	numberTxt.setText(AppSettings.$USR_MOBILE.stringValue());
        	validate.setBackgroundResource(R.drawable.ic_btn_bg_done);
    		validate.setEnabled(true);
        }
        
        // Test mode overrides even a stored number.
        if(AppSettings.TEST_MODE.booleanValue()){
        	numberTxt.setText("+212 6 66 66 66 66");
        	validate.setEnabled(true);
    		validate.setBackgroundResource(R.drawable.ic_btn_bg_done);
        }
        
        
        validate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Raw text, spaces included; it is passed through newValidate only when the user
            	// confirms.
            	final String selectedContactNumber = numberTxt.getText().toString();
            	String friendlyNumber = selectedContactNumber;
            	// For the ARA locale, the number shown in the dialog loses its spaces and its
            	// first "+". Only the display text changes.
            	if(SplashScreen.LOCALE.equals("ARA")){
            		friendlyNumber = selectedContactNumber.replaceAll(" ", "");
                	friendlyNumber = friendlyNumber.replaceFirst("\\+", "");
            	}
            	
            	Helper.showAlertDialog(getString(R.string.confirm), getString(R.string.confirm_sms_txt,friendlyNumber), getString(R.string.cancel_), getString(R.string.send),
    					new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,int which) {
    						// Leaves no selected number behind when the dialog is answered this
    						// way.
    						NewHomeActivity.selectedContactNumber = null;
    						finish();
    						
    						}}, 
    					
    					new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,int which) {
    						// The saved value is newValidate's result, so a later onCreate
    						// prefills that form rather than the typed text.
    						NewHomeActivity.selectedContactNumber = Helper.newValidate(selectedContactNumber);
    						AppSettings.$USR_MOBILE.store(NewHomeActivity.selectedContactNumber);
    						finish();
    						}});
            	
            }
        });
        
    	// button effect
        for(int id : buttonIds){
        	buttonEffect((Button) findViewById(id), 0xe038bced);
        }
        
        numberTxt.addTextChangedListener(new TextWatcher() {

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Resetting to 30 lets the text grow again after deletions. More than 19
                // characters gives 26, and more than 21 gives 24.
                numberTxt.setTextSize(30);
                if(numberTxt.length()>19){
                    numberTxt.setTextSize(26);
                }
                if(numberTxt.length()>21){
                    numberTxt.setTextSize(24);
                }
    		}

    		@Override
    		public void afterTextChanged(Editable s) {
    			// Fires after every edit, including key presses and inserted spaces, so OK is
    			// enabled only while newValidate returns non-null.
    			String chk = Helper.newValidate(s.toString());
            	if(chk==null){
            		validate.setBackgroundResource(R.drawable.ic_btn_bg_done_disabled);
            		validate.setEnabled(false);
            	}else{
            		validate.setBackgroundResource(R.drawable.ic_btn_bg_done);
            		validate.setEnabled(true);
            	}
    		}
    	});
        
        
    	for (int i = 0; i < buttonIds.length; i++) {
			Button button = (Button) findViewById(buttonIds[i]);

			if (i == 10) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						numberTxt.setText(numberTxt.getText().toString()+"+");
						addSpaceNumbers(numberTxt.getText().toString());
					}
				});
			} else if (i == 11) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Deletes one character, or, if the text ended in a space, that space and
						// the character before it, so "06 12 " becomes "06 1".
						final String s = numberTxt.getText().toString();
						if(s.length()>0){
							String newStr = s.substring(0, s.length() - 1);
							numberTxt.setText(newStr);
						}
						if(s.length()>0 && s.endsWith(" ")){
							String newStr = s.substring(0, s.length() - 2);
							numberTxt.setText(newStr);
						}
					}
				});
			} else {
				// Captured copy of the index, which is the digit this key appends.
				final int j=i;
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						numberTxt.setText(numberTxt.getText().toString()+j);
						addSpaceNumbers(numberTxt.getText().toString());
					}
				});
			}
		}
		
		
	}


}
