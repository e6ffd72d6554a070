/*
 * Builds a phone-number dial pad inside a fragment. Twelve keys append a digit or "+", or delete,
 * and after each key addSpaceNumbers inserts spaces so the number shows in groups. onCreateView
 * inflates the layout and keeps it in view, and onActivityCreated then searches that layout for
 * the text field, the OK button and the keys. A text watcher shrinks the font for long input and
 * enables OK only while Helper.newValidate returns non-null. OK writes the validated number into
 * NewHomeActivity.selectedContactNumber and, depending on NewHomeActivity.operation, records a
 * marker and finishes the host activity.
 */
package com.syvara.android.freetalk.contacts;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvara.android.freetalk.NewHomeActivity;
import com.syvara.android.freetalk.R;
import com.syvara.android.freetalk.SplashScreen;
import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.AppSettings;

public class KeyBoardFragment extends Fragment {
	
	/**
	 * Tints the button background with color while a finger is down and clears the tint on
	 * release. Returning false leaves the event unconsumed, so the button's own click listener
	 * still runs.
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
	 * Root layout stored by onCreateView; onActivityCreated reads it, so it must already be set.
	 */
	private LinearLayout view;
	EditText numberTxt;
	Button validate;
	/**
	 * Order matters: indices 0 to 9 are the digit keys and the index is the digit appended, index
	 * 10 is the plus key and index 11 is backspace, as the listener loop in onActivityCreated
	 * assumes.
	 */
	private int[] buttonIds = new int[] { R.id.number_dial_0, R.id.number_dial_1,
			R.id.number_dial_2, R.id.number_dial_3, R.id.number_dial_4,
			R.id.number_dial_5, R.id.number_dial_6, R.id.number_dial_7,
			R.id.number_dial_8, R.id.number_dial_9,
			R.id.number_dial_plus, R.id.number_dial_back };
	
	/**
	 * Called after each key press with the whole text, and appends a space when the count of
	 * non-space characters hits one of the listed values. Without a leading "+" or CN_00, spaces
	 * follow the 2nd, 4th, 6th, 8th and 10th characters: "06" gains a space, and so does "06 12"
	 * (4 characters). With such a prefix the thresholds shift by len. If CN_PREFIX had 3
	 * characters, len is 5, so "+212" (4 = len-1) is followed by a space.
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
    
    public KeyBoardFragment() {
        super();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
            super.onActivityCreated(savedInstanceState);
            numberTxt = (EditText) view.findViewById(R.id.number_dial_txt);
            validate = (Button) view.findViewById(R.id.number_dial_ok);
            
            
            // A single mobile prefix other than "*" starts the field with CN_TRUNK plus that
            // prefix; otherwise it starts with "+" and CN_PREFIX. Either way a trailing space
            // makes typing begin a new group.
            if(!SplashScreen.CN_MOBILE_PREFIXS.equals("*") && (SplashScreen.CN_MOBILE_PREFIXS).length()==1){
	        	numberTxt.setText(SplashScreen.CN_TRUNK + SplashScreen.CN_MOBILE_PREFIXS +" ");
	        	System.out.println("111:"+SplashScreen.CN_TRUNK + SplashScreen.CN_MOBILE_PREFIXS +" ");
	        }else{
	        	numberTxt.setText("+"+SplashScreen.CN_PREFIX+" ");
	        	System.out.println("222");
	        }
            
            // Moves the cursor to the end so typed characters land after the preset text.
            numberTxt.setSelection(numberTxt.getText().length());
            numberTxt.setTextSize(30);
            
            // In test mode a fixed number replaces the preset and OK is enabled at once, since the
            // watcher that normally does this is attached later.
            if(AppSettings.TEST_MODE.booleanValue()){
            	numberTxt.setText("+212 6 66 66 66 66");
            	validate.setEnabled(true);
        		validate.setBackgroundResource(R.drawable.ic_btn_bg_done);
            }
            
            validate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// The watcher below disables OK whenever newValidate returns null for the
                	// current text.
                	NewHomeActivity.selectedContactNumber = Helper.newValidate(numberTxt.getText().toString());
                	// Operation 1 also counts a voice use and sets sendRequested before closing.
                	// Operation 2 only records K2 and closes. Any other value leaves the screen
                	// open.
                	if(NewHomeActivity.operation==1){
                		AppSettings.NBR_VOICE.increment();
                		Helper.add("K1");
                		NewHomeActivity.sendRequested = true;
                		getActivity().finish();
                	}else if(NewHomeActivity.operation==2){
                		Helper.add("K2");
                		getActivity().finish();
                	}
                	
                }
            });
            
            
        	// button effect
            for(int id : buttonIds){
            	KeyBoardFragment.buttonEffect((Button) getActivity().findViewById(id), 0xe038bced);
            }
            
            numberTxt.addTextChangedListener(new TextWatcher() {

        		@Override
        		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        		@Override
        		public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The size is reset to 30 first so the text grows back when characters are
                    // deleted. Above 19 characters it drops to 26, and above 21 to 24.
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
        			// Runs after every change, including the setText calls made by the keys and by
        			// addSpaceNumbers, so the OK state follows the current text.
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
    			Button button = (Button) view.findViewById(buttonIds[i]);

    			// Index 10 is the plus key, which goes through the same spacing step as digits.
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
    						// Removes the last character. When the text ended in a space, the
    						// second setText instead removes that space together with the
    						// character before it, so "06 " becomes "0".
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
    				// Copy of the loop index for the listener; that index is the digit appended.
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



        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                // Stored so onActivityCreated, which runs after this, can find the child views.
                view = (LinearLayout) inflater.inflate(R.layout.fragment_activity_keyboard, container, false);    
                super.onCreate(savedInstanceState);
                return view;
        }


	 	        
}
