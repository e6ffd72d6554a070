/*
 * Lets the user type a code and, for either of the two recognised codes, posts a reset request to
 * AppSetting.RESET_URL. A reply of "DONE" wipes the app's private preferences, turns test mode on
 * when the code was TCD, and exits the application. The internet flag and the app key sent in the
 * post are static fields of SplashScreen, so they hold whatever SplashScreen set on its last run.
 */
package com.syvara.android.freetalk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.AppSetting;
import com.syvara.android.freetalk.core.AppSettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.common.HttpPostAsync;
import org.apache.common.HttpPostCallBack;
import org.dorvovik.ads.Utils;

/**
 * Screen where the user sends a code. The server is only contacted when the internet flag is clear
 * and the typed code is RCD or TCD, in any case. Otherwise the raw text is reported and an alert is shown.
 */
public class ReportActivity extends ActionBarActivity implements PopupMenu.OnMenuItemClickListener {

  public EditText bugDetail;
  /**
   * Static handle to the most recently created instance, used by the click listeners and the post
   * callback to reach this screen.
   */
  public static Context cc;
  public static String RCD = "JH092228";
  public static String TCD = "TT68HS90";

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Helper.appContext = this;
    // Helper.appContext is pointed at this screen before delegating, so the shared result handling
    // acts on it rather than on an earlier activity.
    Helper.commonOnResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // Back does not pop this screen; Helper decides where home is.
    Helper.backToHome(cc);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    cc = this;
    setContentView(R.layout.ac_report);
    Helper.addActionBar(this);
    bugDetail = (EditText) findViewById(R.id.prompt);
    if(AppSettings.TEST_MODE.booleanValue()){
      // In test mode the field starts filled with TCD, so one tap on send repeats the test reset.
      bugDetail.setText(TCD);
    }
    ((Button) findViewById(R.id.send)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String postedCode = bugDetail.getText().toString();
        if (SplashScreen.noInternetConnection) {
          Utils.toastAndLog(R.string.interent_err);
        } else if (postedCode == null || !(postedCode.trim().equalsIgnoreCase(RCD) || (postedCode.trim().equalsIgnoreCase(TCD)))) {
          // Unrecognised text is still reported, with the "REPROT : " prefix, before the failure
          // alert is shown.
          Helper.report("REPROT : " + postedCode);
          Helper.showAlertDialog(R.string.smsapi, R.string.report_failed_content, cc, true);
        } else {
          reportBugToServer(postedCode);
        }
      }

    });  
    ((ImageView) findViewById(R.id.icons_bar)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Common.showPopup(cc, view);
      }
    });
  
  }

  final void configActivity() {
    SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    // clear removes every key in the package-named preferences file, the same file SplashScreen
    // hands to Security.init, and commit writes it synchronously before the code goes on.
    editor.clear();
    editor.commit();
    System.out.println("END ....");
  }
  
  final void reportBugToServer(final String action) {
    Map<String, String> postData = new HashMap<String, String>();
    postData.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
    postData.put("DEVICE_ID", Utils.getDeviceUniqueId());
    // CODE is always "INIT"; the typed code only decides what happens after the reply arrives.
    postData.put("CODE", "INIT");
    HttpPostAsync reportPostAsync = new HttpPostAsync(new HttpPostCallBack() {
      @Override
      public void finshed(String res, Object... details) {
        Utils.log("RESPONSE : " + res);
        // Only an exact "DONE" after trimming goes on: "done" or a null response leaves all state
        // untouched.
        if (res == null || !res.trim().equals("DONE")) {
          return;
        }
        // The wipe must come before TEST_MODE is stored; in the other order the flag would be
        // cleared with everything else.
        configActivity();
        if(action.trim().equalsIgnoreCase(TCD)) {
          AppSettings.TEST_MODE.store(true);
        }
        Helper.exitApplication((Activity)cc);
      }
    }, AppSetting.RESET_URL.stringValue(), postData);
    reportPostAsync.execute();
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    return Common.onMenuItemClick(cc, item);
  }
  
  @Override
  public void onStart() {
    super.onStart();
    Helper.appContext = this;
  }

}
