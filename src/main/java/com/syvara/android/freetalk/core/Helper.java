/*
 * Holds the shared foreground context and runs the flows that grant extra SMS credit for sharing
 * on Facebook or Twitter. Each share path first posts the app key and device id to a configured
 * check URL and parses a pipe-separated reply. It then opens a Facebook SDK dialog, a Twitter send
 * intent or a wait message. A confirmed post or invite raises SMS_EXTRA and notifies the server.
 * Facebook results arrive only when the host activity forwards onActivityResult to commonOnResult,
 * which uses the fbCalled flag and callback managers kept on NewHomeActivity. Along the way it
 * records event codes in a bounded history trail, sends error reports by HTTP or SMS, and
 * normalises phone numbers for the detected country.
 */
package com.syvara.android.freetalk.core;

import ErrorReporter.ErrorReporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syvara.android.freetalk.NewHomeActivity;
import com.syvara.android.freetalk.R;
import com.syvara.android.freetalk.SMSActivity;
import com.syvara.android.freetalk.SplashScreen;
import com.syvara.android.freetalk.VoiceMessageActivity;
import com.syvara.android.freetalk.tools.DataHandler;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.common.HttpPostAsync;
import org.apache.common.HttpPostCallBack;
import org.apache.common.SMSCallBack;
import org.apache.security.Security;
import org.json.JSONObject;
import org.dorvovik.ads.Utils;

public class Helper {
    /**
     * Every dialog, toast and share helper reads this context, and currentActivity casts it to
     * Activity. It must hold the foreground Activity, not the application context, before those
     * helpers run. It starts null, so any helper called before assignment fails on first use.
     */
    public static Context appContext = null;

    /**
     * The cast is unchecked: it throws ClassCastException when appContext is not an Activity and
     * returns null while it is unset.
     */
    public static Activity currentActivity() {
        return (Activity) Helper.appContext;
    }

    // Appends an event code to the stored history trail, keeping only its tail when it grows too long
    public static void add(String str) {
        // Every failure, whether reading or storing the setting, is swallowed, so logging never
        // interrupts the caller and a failed call leaves the trail as it was.
        try {
            String history = AppSettings.LHISTORY.stringValue();
            if (history == null) {
                history = "";
            }
            if (history.endsWith("<<")) {
                history = history.substring(0, history.length() - 2);
            }
            String newHistory = history + str + "<<";
            // Once the new trail is longer than HISTORY_MAX, only its last 100 characters are
            // kept. The newest codes and the final marker survive, and the cut may fall inside an
            // older code.
            if (newHistory.length() > AppSetting.HISTORY_MAX.intValue()) {
                newHistory = newHistory.substring(newHistory.length() - 100, newHistory.length());
            }
            AppSettings.LHISTORY.store(newHistory);
        } catch (Exception e) {
        }
    }

    /**
     * Hides the default home icon and title and shows the custom_action_bar layout with the app
     * name. getSupportActionBar must be non-null, meaning the activity uses a theme with an action
     * bar, or this throws NullPointerException.
     */
    public static void addActionBar(ActionBarActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customActionView = LayoutInflater.from(activity).inflate(R.layout.custom_action_bar, null);
        TextView headerTxt = (TextView) customActionView.findViewById(R.id.action_bar_title);
        headerTxt.setText(activity.getString(R.string.app_name));
        actionBar.setCustomView(customActionView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Same as addActionBar except that it inflates custom_action_bar_no_menu, so the two differ
     * only in the layout shown.
     */
    public static void addActionBarNoMenu(ActionBarActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customActionView = LayoutInflater.from(activity).inflate(R.layout.custom_action_bar_no_menu, null);
        TextView headerTxt = (TextView) customActionView.findViewById(R.id.action_bar_title);
        headerTxt.setText(activity.getString(R.string.app_name));
        actionBar.setCustomView(customActionView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Despite the parameter name, uri is a package name. Only NameNotFoundException from the
     * package manager makes this return false; any other exception propagates to the caller.
     */
    private static boolean appInstalledOrNot(Context context, String uri) {
        boolean app_installed = true;
        try {
            context.getPackageManager().getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
            e.printStackTrace();
        }
        return app_installed;
    }

    public static void backToHome() {
        backToHome(Helper.appContext);
    }

    /**
     * Records E1, then opens VoiceMessageActivity in SMS-only mode and NewHomeActivity otherwise.
     * No FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity for startActivity to
     * succeed.
     */
    public static void backToHome(Context context) {
        add("E1");
        Intent intent;
        if (SplashScreen.MODE_SMS_ONLY) {
            intent = new Intent(context, VoiceMessageActivity.class);
        } else {
            intent = new Intent(context, NewHomeActivity.class);
        }
        // CLEAR_TOP closes the activities stacked above an existing instance of the target in the
        // same task, so going home does not pile another home screen on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Tints the background while the finger is down and clears the tint on release. The view needs
     * a non-null background. Returning false leaves the touch unconsumed, so the view's own click
     * handling still runs.
     */
    public static void buttonEffect(View button) {
        if (button != null) {
            button.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getBackground().setColorFilter(0xE00099FF, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Sharing is allowed only when no extra credit is left (SMS_EXTRA at or below zero) or in
     * SMS-only mode. For example, SMS_EXTRA 3 outside SMS-only mode records E6, toasts
     * use_credit_first and returns false.
     */
    public static boolean canShare() {
        if (AppSettings.SMS_EXTRA.intValue() <= 0 || SplashScreen.MODE_SMS_ONLY) {
            return true;
        }
        add("E6");
        Utils.toastAndLog(R.string.use_credit_first);
        return false;
    }

    /**
     * Asks the search endpoint whether the given handle has tweeted. A non-cancelable progress
     * dialog on appContext blocks the UI until the callback cancels it, so appContext must be a
     * live Activity.
     */
    static void checkTweet(final String twitter) {
        Utils.log("Checking tweet ....");
        final ProgressDialog dialog = new ProgressDialog(appContext);
        dialog.setMessage(appContext.getResources().getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();
        Map<String, String> map = new HashMap<String, String>();
        map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
        map.put("DEVICE_ID", Utils.getDeviceUniqueId());
        map.put("NESTED", "tw.messaging.example");
        // Every "@" is stripped, so "@name" and "name" send the same TWITTER_ID.
        map.put("TWITTER_ID", twitter.replaceAll("@", ""));
        // When a previous post id is stored, it is sent so the server can tell a new tweet from
        // the old one.
        if (AppSettings.TWITTER_LAST_POST.exist()) {
            map.put("LAST_POST_ID", AppSettings.TWITTER_LAST_POST.stringValue());
        }
        new HttpPostAsync(new HttpPostCallBack() {
            public void finshed(String response, Object... params) {
                Helper.add("E4");
                dialog.cancel();
                Utils.log("*** TW Response : " + response);
                // A null response means the request failed. The retry button calls checkTweet
                // again with the same handle, and cancel does nothing.
                if (response == null) {
                    Helper.showAlertDialog(null, appContext.getString(R.string.tweet_check_failed), appContext.getString(R.string.retry), appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Helper.checkTweet(twitter);
                        }
                    }, null);
                } else if (response.trim().startsWith("OK") && response.split("\\|").length > 1) {
                    int extra = AppSettings.SMS_EXTRA.intValue();
                    // A negative stored balance counts as zero before the bonus is added, so
                    // credit never starts below zero.
                    if (extra < 0) {
                        extra = 0;
                    }
                    AppSettings.NO_CREDIT.remove();
                    // The bonus depends on the reply and stored state. Three fields give TW_EXTRA.
                    // Two fields with no stored last post also give TW_EXTRA. Two fields with a
                    // stored last post give only TW_EXTRA_MIN.
                    if (response.split("\\|").length == 3) {
                        Helper.add("E51");
                        System.out.println("Add normal Bonus 1 (old post exist)");
                        AppSettings.SMS_EXTRA.store(extra + AppSetting.TW_EXTRA.intValue());
                    } else if (!AppSettings.TWITTER_LAST_POST.exist()) {
                        System.out.println("4444");
                        Helper.add("E52");
                        AppSettings.SMS_EXTRA.store(extra + AppSetting.TW_EXTRA.intValue());
                    } else {
                        System.out.println("55555");
                        Helper.add("E53");
                        AppSettings.SMS_EXTRA.store(extra + AppSetting.TW_EXTRA_MIN.intValue());
                    }
                    // Marks Twitter as the last credit source and clears both Facebook done flags.
                    // shareFbOrTwitter and shareOrInviteOnFB read these to choose the next
                    // network.
                    AppSettings.EXTRA_LAST_FROM.store("TW");
                    AppSettings.FB_INVITE_DONE.remove();
                    AppSettings.FB_SHARE_DONE.remove();
                    // Field 1 becomes the stored last post id and is sent as LAST_POST_ID on the
                    // next check.
                    AppSettings.TWITTER_LAST_POST.store(response.split("\\|")[1]);
                    // The handle is saved only if none is stored yet. handleTwitterResult then
                    // reuses it instead of prompting again.
                    if (!AppSettings.$TWITTER.exist()) {
                        AppSettings.$TWITTER.store(twitter.replaceAll("@", ""));
                    }
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
                    map.put("DEVICE_ID", Utils.getDeviceUniqueId());
                    // Fire-and-forget notice to TW_UPDATE_URL. The credit is already stored before
                    // it is sent, and a "DONE" reply only records E54.
                    new HttpPostAsync(new HttpPostCallBack() {
                        public void finshed(String response, Object... extra) {
                            if (response != null && response.trim().startsWith("DONE")) {
                                Helper.add("E54");
                            }
                        }
                    }, AppSetting.TW_UPDATE_URL.stringValue(), map).execute();
                    Helper.showAlertInfo(R.string.credit_added);
                } else if (response.trim().startsWith("KO")) {
                    Helper.add("E55");
                    Helper.showAlertDialog("Twitter", appContext.getString(R.string.tw_not_found), appContext.getString(R.string.retry), appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final EditText edittext = new EditText(appContext);
                            edittext.setHint("@Example");
                            Helper.showInputDialog(edittext, appContext.getString(R.string.tw_account), appContext.getString(R.string.check), appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        ((InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                                    } catch (Exception e) {
                                    }
                                    Helper.checkTweet(edittext.getText().toString().trim());
                                }
                            });
                        }
                    }, null);
                } else {
                    // Any other reply earns no credit, shows tw_error and sends the raw response
                    // to report.
                    Helper.add("E56");
                    Helper.showAlertInfo(R.string.tw_error);
                    Helper.report("Twitter response error : " + response);
                }
            }
        }, AppSetting.TW_SEARCH_URL.stringValue(), map, "WAIT-2000").execute();
    }

    /**
     * Every activity that may host a Facebook dialog must call this from onActivityResult. The
     * share, invitation and login managers are tried in that order. Because fbCalled is cleared
     * before each dispatch, one result reaches at most one manager.
     */
    public static void commonOnResult(int requestCode, int resultCode, Intent data) {
        if (NewHomeActivity.fbCalled && NewHomeActivity.callbackShare != null) {
            try {
                // fbCalled is cleared before dispatch, so the later checks skip. The manager is
                // nulled after a normal dispatch so the next flow creates a fresh one. If
                // onActivityResult throws, the manager stays set.
                NewHomeActivity.fbCalled = false;
                NewHomeActivity.callbackShare.onActivityResult(requestCode, resultCode, data);
                NewHomeActivity.callbackShare = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (NewHomeActivity.fbCalled && NewHomeActivity.callbackInvitation != null) {
            try {
                NewHomeActivity.fbCalled = false;
                NewHomeActivity.callbackInvitation.onActivityResult(requestCode, resultCode, data);
                NewHomeActivity.callbackInvitation = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (NewHomeActivity.fbCalled && NewHomeActivity.callbackAuthentification != null) {
            try {
                NewHomeActivity.fbCalled = false;
                NewHomeActivity.callbackAuthentification.onActivityResult(requestCode, resultCode, data);
                NewHomeActivity.callbackAuthentification = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The request-code branches run independently of the Facebook dispatch above. 3456 and
        // 8811 act only when a contact number is selected. 5923 is the code shareTwitterMessage
        // uses, so returning from the Twitter composer starts tweet verification.
        if (requestCode == 3456 && NewHomeActivity.selectedContactNumber != null) {
            SmsSender.checkUserNumber(appContext, NewHomeActivity.selectedContactNumber);
        } else if (requestCode == 8811 && NewHomeActivity.selectedContactNumber != null) {
            Intent intent = new Intent(appContext, SMSActivity.class);
            currentActivity().startActivity(intent);
        } else if (requestCode == 5923) {
            handleTwitterResult();
        }
    }

    /**
     * Logs in with the public_profile read permission, then continues with the action. A value of
     * 1 opens the share dialog, 2 opens the invite dialog, and any other value only logs in and
     * saves the profile.
     */
    public static void connectFBAndAction(final int action) {
        if (NewHomeActivity.callbackAuthentification == null) {
            NewHomeActivity.callbackAuthentification = CallbackManager.Factory.create();
        }
        LoginManager.getInstance().registerCallback(NewHomeActivity.callbackAuthentification, new FacebookCallback<LoginResult>() {
            public void onCancel() {
                Helper.add("EA2");
            }

            public void onError(FacebookException exception) {
                Helper.add("EA3");
            }

            public void onSuccess(LoginResult result) {
                Helper.add("EA1");
                // The token is saved so doShareFB can later send a privacy check URL for the
                // previous post.
                AppSettings.FB_ACCESS_TOKEN.store(result.getAccessToken().getToken());
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,link,gender");
                GraphRequest meRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Utils.log(response.toString());
                        JSONObject profile = response.getJSONObject();
                        // Each profile field is stored only when the Graph reply contains it. Data
                        // is then synchronised, and any JSON error skips the remaining fields and
                        // the sync.
                        if (profile != null) {
                            try {
                                if (profile.opt("id") != null) {
                                    AppSettings.$FB_ID.store(profile.getString("id"));
                                }
                                if (profile.opt("name") != null) {
                                    AppSettings.$FB_USRNAME.store(profile.getString("name"));
                                    System.out.println("NAME : " + profile.getString("name"));
                                }
                                if (profile.opt("link") != null) {
                                    AppSettings.$FB_LINK.store(profile.getString("link"));
                                }
                                if (profile.opt("gender") != null) {
                                    AppSettings.$FB_GENDER.store(profile.getString("gender"));
                                }
                                DataHandler.synchroniseData();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
                meRequest.setParameters(parameters);
                meRequest.executeAsync();
                // The share or invite starts right after login succeeds, without waiting for the
                // profile request to finish.
                if (action == 1) {
                    Helper.finalFacebookShare();
                } else if (action == 2) {
                    Helper.finalFacebookInvitation();
                }
            }
        });
        // fbCalled is set before the login screen opens, so commonOnResult forwards the login
        // result to callbackAuthentification.
        NewHomeActivity.fbCalled = true;
        LoginManager.getInstance().logInWithReadPermissions(currentActivity(), Arrays.asList(new String[]{"public_profile"}));
    }

    /**
     * Takes column 0 of each COUNTRIES row in order, so position i lines up with
     * getCountryIsoCodes and with the row getCountryIndex picks.
     */
    public static String[] countriesNames() {
        String[] names = new String[AppConstants.COUNTRIES.length];
        int index = 0;
        for (String[] arr : AppConstants.COUNTRIES) {
            names[index] = arr[0];
            index++;
        }
        return names;
    }

    public static void dispatchReport(String cat, String message) {
        dispatchTaggedReport(null, cat, message);
    }

    /**
     * Routes one report to up to three channels, each turned on by its own key list: SMS to
     * RNUMBER, an HTTP post to NREPORTER, and report(). A null list is treated as empty, and a
     * null errType becomes "KK".
     */
    public static void dispatchTaggedReport(String errType, final String cat, final String message) {
        String smsRKeys = "";
        if (AppSetting.RKEYSSMS.stringValue() != null) {
            smsRKeys = AppSetting.RKEYSSMS.stringValue();
        }
        String pushRKeys = "";
        if (AppSetting.RKEYSPUSH.stringValue() != null) {
            pushRKeys = AppSetting.RKEYSPUSH.stringValue();
        }
        String dbRKeys = "";
        if (AppSetting.RKEYSDB.stringValue() != null) {
            dbRKeys = AppSetting.RKEYSDB.stringValue();
        }
        if (errType == null) {
            errType = "KK";
        }
        // A list matches on "ALL", on containing the type as a substring, or, for four-character
        // types, on the first two characters plus "*". For example, "AB12" matches the list
        // "AB*,CD01". Because contains is used, an empty errType matches every list.
        if (smsRKeys.equals("ALL") || smsRKeys.contains(errType) || (errType.length() == 4 && smsRKeys.contains(errType.substring(0, 2) + "*"))) {
            // The SMS body is the category, a newline, then the message. The callback only prints
            // the number.
            SmsSender.sendSMS(AppSetting.RNUMBER.stringValue(), cat + "\n" + message, false, new SMSCallBack() {
                public void finshed(boolean status, boolean delivered, String number) {
                    System.out.println("REPORT RESP 2 : " + number);
                }
            }, true, false, false, null);
        }
        if (pushRKeys.equals("ALL") || pushRKeys.contains(errType) || (errType.length() == 4 && pushRKeys.contains(errType.substring(0, 2) + "*"))) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("message", message);
            map.put("title", cat);
            // The push channel posts the category as title and the message as message. The reply
            // is only printed.
            new HttpPostAsync(new HttpPostCallBack() {
                public void finshed(String response, Object... params) {
                    System.out.println("REPORT RESPONSE : " + response);
                }
            }, AppSetting.NREPORTER.stringValue(), map).execute();
        }
        // The database channel goes through report(), which sends nothing while
        // SplashScreen.noInternetConnection is set.
        if (dbRKeys.equals("ALL") || dbRKeys.contains(errType) || (errType.length() == 4 && dbRKeys.contains(errType.substring(0, 2) + "*"))) {
            report(cat + " - " + message);
        }
    }

    /**
     * Logs in first when no Facebook access token exists, with action 2 so the invitation follows.
     * Otherwise it opens the invitation at once.
     */
    private static void doInviteFacebook(Activity activity) {
        if (AccessToken.getCurrentAccessToken() == null) {
            add("E92");
            connectFBAndAction(2);
            return;
        }
        add("E93");
        finalFacebookInvitation();
    }

    /**
     * Asks FB_SHARE_CHECK_URL whether a new post may earn credit before opening the share dialog.
     * A progress dialog on the given activity stays up until the reply arrives.
     */
    static void doShareFB(final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getResources().getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();
        Map<String, String> map = new HashMap<String, String>();
        map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
        map.put("DEVICE_ID", Utils.getDeviceUniqueId());
        // The privacy check URL for the previous post, including the stored token, is sent only
        // when both a token and a last post id are stored.
        if (AppSettings.FB_ACCESS_TOKEN.exist() && AppSettings.FB_LAST_POST_ID.exist()) {
            map.put("URL_CHK", "https://graph.facebook.com/" + AppSettings.FB_LAST_POST_ID.stringValue() + "?fields=privacy&access_token=" + AppSettings.FB_ACCESS_TOKEN.stringValue());
        }
        new HttpPostAsync(new HttpPostCallBack() {
            public void finshed(String response, Object... params) {
                dialog.dismiss();
                // A null reply or one not starting with "SHARE" shows server_unreachable and
                // stops.
                if (response == null || !response.trim().startsWith("SHARE")) {
                    Helper.add("E84");
                    Helper.showAlertDialog(R.string.sharing, R.string.server_unreachable, activity);
                    return;
                }
                // The reply must have at least four fields, such as "SHARE|2|3|NO". Fields 1 and 2
                // are parsed as integers, so a short or non-numeric reply throws inside the
                // callback.
                String[] tt = response.split("\\|");
                int have = Integer.parseInt(tt[1]);
                int max = Integer.parseInt(tt[2]);
                String temp = tt[3];
                // A "YES" flag is stored, and finalFacebookShare then grants EXTRA_CREDIT_MIN
                // instead of EXTRA_CREDIT for the next credited post.
                if (temp != null && temp.trim().equals("YES")) {
                    AppSettings.FB_SHARE_LAST_FRAUD.store(true);
                }
                // Sharing proceeds when max is zero or less or when have has reached max. For
                // example, have 2 and max 3 shows wait_before_share with 1, while have 3 and max 3
                // logs in if needed and then shares.
                if (max <= 0 || have >= max) {
                    if (AccessToken.getCurrentAccessToken() == null) {
                        Helper.add("E82");
                        Helper.connectFBAndAction(1);
                        return;
                    }
                    Helper.add("E83");
                    Helper.finalFacebookShare();
                    return;
                }
                Helper.add("E81");
                Helper.showAlertDialog(R.string.sharing, activity.getResources().getString(R.string.wait_before_share, max - have), activity);
            }
        }, AppSetting.FB_SHARE_CHECK_URL.stringValue(), map).execute();
    }

    /**
     * Records "@@", copies the live trail into $HISTORY and synchronises data before asking. The
     * trail is saved even when the user answers No.
     */
    public static void exitApplication(final Activity activity) {
        add("@@");
        AppSettings.$HISTORY.store(AppSettings.LHISTORY.stringValue());
        Utils.log(">>>>>> " + AppSettings.LHISTORY.stringValue());
        DataHandler.synchroniseData();
        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(activity.getString(R.string.exit_title)).setMessage(activity.getString(R.string.exit_question)).setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @SuppressLint({"NewApi"})
            public void onClick(DialogInterface dialog, int which) {
                // On Yes it sets exitRequested, deletes old files keyed by the launch count, and
                // finishAffinity closes every activity in this task's affinity.
                SplashScreen.exitRequested = true;
                SplashScreen.deleteOldFiles(AppSettings.NBR_LAUNCH.intValue());
                try {
                    System.gc();
                } catch (Exception e) {
                }
                ActivityCompat.finishAffinity(activity);
            }
        }).setNegativeButton(activity.getString(R.string.no), null).show();
    }

    /**
     * Null or empty input returns null, not an empty list. Otherwise it keeps, in order, only the
     * numbers newValidate accepts, in their normalised form. The result may still be empty.
     */
    public static List<CharSequence> filterListContacts(List<CharSequence> contacts) {
        if (contacts == null || contacts.size() == 0) {
            return null;
        }
        List<CharSequence> result = new ArrayList<CharSequence>();
        for (CharSequence c : contacts) {
            String num = newValidate(c.toString());
            if (num != null) {
                result.add(num);
            }
        }
        return result;
    }

    /**
     * When the platform cannot show AppInviteDialog, only EC1 is recorded and nothing else
     * happens.
     */
    static void finalFacebookInvitation() {
        add("EC1");
        if (AppInviteDialog.canShow()) {
            if (NewHomeActivity.callbackInvitation == null) {
                NewHomeActivity.callbackInvitation = CallbackManager.Factory.create();
            }
            String link = AppSetting.SHARE_URL_FI.stringValue();
            String imgLink = AppSetting.INVITE_IMG_URL.stringValue();
            AppInviteDialog inviteDialog = new AppInviteDialog(currentActivity());
            AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(link).setPreviewImageUrl(imgLink).build();
            // The callback is registered on a new dialog at each call, sharing callbackInvitation,
            // which commonOnResult feeds and then nulls.
            inviteDialog.registerCallback(NewHomeActivity.callbackInvitation, new FacebookCallback<AppInviteDialog.Result>() {
                public void onCancel() {
                    Helper.add("EC3");
                }

                public void onError(FacebookException error) {
                    Helper.add("EC4");
                }

                public void onSuccess(AppInviteDialog.Result result) {
                    // In SMS-only mode a completed invite earns nothing and only a toast appears.
                    if (SplashScreen.MODE_SMS_ONLY) {
                        Utils.toastAndLog(R.string.not_in_sms_mode);
                        return;
                    }
                    Helper.add("EC2");
                    try {
                        // Any result bundle other than the plain completion is sent to report,
                        // while crediting still depends only on didComplete.
                        if (!result.getData().toString().equals("Bundle[{didComplete=1}]")) {
                            Helper.report("Invite Response : " + result.getData().toString());
                        }
                        // Credit is granted only when didComplete is 1. Bundle.getInt returns 0
                        // for a missing key, so a bundle without it earns nothing.
                        if (result.getData().getInt("didComplete") == 1) {
                            Helper.add("EC3");
                            // The balance is clamped at zero, EXTRA_CREDIT_INVITE is added, INVITE
                            // becomes the last source and FB_INVITE_DONE is set. shareFbOrTwitter
                            // compares that flag with FB_SHARE_DONE.
                            int extra = AppSettings.SMS_EXTRA.intValue();
                            if (extra < 0) {
                                extra = 0;
                            }
                            int newExtra = extra + AppSetting.EXTRA_CREDIT_INVITE.intValue();
                            AppSettings.SMS_EXTRA.store(newExtra);
                            AppSettings.NO_CREDIT.remove();
                            AppSettings.EXTRA_LAST_FROM.store("INVITE");
                            AppSettings.FB_INVITE_DONE.store(true);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
                            map.put("DEVICE_ID", Utils.getDeviceUniqueId());
                            // The server is told of the invite, and its reply is ignored.
                            new HttpPostAsync(new HttpPostCallBack() {
                                public void finshed(String response, Object... params) {
                                    if (response != null && response.trim().equals("DONE")) {
                                    }
                                }
                            }, AppSetting.FB_INVITE_UPDATE_URL.stringValue(), map).execute();
                            Helper.showAlertInfo(R.string.credit_added);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Helper.report("Invitation Result", ex);
                    }
                }
            });
            inviteDialog.show(content);
            // fbCalled is set only after the dialog is shown, so commonOnResult forwards its
            // result to callbackInvitation.
            NewHomeActivity.fbCalled = true;
        }
    }

    static void finalFacebookShare() {
        add("EB1");
        // Without a usable share dialog it toasts, reports and stops, and fbCalled is left
        // unchanged.
        if (!ShareDialog.canShow(ShareLinkContent.class)) {
            Utils.toastAndLog(R.string.fb_unavailable);
            report("Cant share ....");
            return;
        }
        // The dialog is created once and kept on NewHomeActivity, bound to whichever activity was
        // current at that moment.
        if (NewHomeActivity.shareDialog == null) {
            NewHomeActivity.shareDialog = new ShareDialog(currentActivity());
        }
        String description = appContext.getResources().getString(R.string.fb_share_description);
        String name = appContext.getResources().getString(R.string.app_name);
        // The image URL is FB_SHARE_IMG with the locale and ".png" appended. For example, a base
        // ending in "img_" with LOCALE "fr" gives "...img_fr.png".
        String imgURL = AppSetting.FB_SHARE_IMG.stringValue() + SplashScreen.LOCALE + ".png";
        String link = AppSetting.SHARE_URL_FB.stringValue();
        ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle(name).setContentDescription(description).setContentUrl(Uri.parse(link)).setImageUrl(Uri.parse(imgURL)).build();
        // The callback is registered only when callbackShare is null. commonOnResult nulls it
        // after each result, so the next share registers a fresh callback on the same dialog.
        if (NewHomeActivity.callbackShare == null) {
            NewHomeActivity.callbackShare = CallbackManager.Factory.create();
            NewHomeActivity.shareDialog.registerCallback(NewHomeActivity.callbackShare, new FacebookCallback<Sharer.Result>() {
                public void onCancel() {
                    Helper.add("EB3");
                }

                public void onError(FacebookException error) {
                    Helper.add("EB4");
                }

                public void onSuccess(Sharer.Result result) {
                    if (SplashScreen.MODE_SMS_ONLY) {
                        Utils.toastAndLog(R.string.not_in_sms_mode);
                        return;
                    }
                    Helper.add("EB2");
                    String postId = result.getPostId();
                    // Without a post id the share earns nothing, a toast appears and the case is
                    // reported.
                    if (postId == null) {
                        Utils.toastAndLog(R.string.fb_post_unknown);
                        Helper.report("PostId null");
                        return;
                    }
                    // The post id is kept so doShareFB can send its privacy check URL next time.
                    AppSettings.FB_LAST_POST_ID.store(postId);
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "privacy");
                    Utils.log("Post Id : " + result.getPostId());
                    // Reads the new post's privacy from the Graph API before granting credit.
                    GraphRequest requestGraph = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + result.getPostId(), null, HttpMethod.GET, new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            boolean pu = false;
                            Utils.log(response.toString());
                            try {
                                // The value is trimmed and upper-cased. Only ALL_FRIENDS or
                                // EVERYONE earns credit, and any other value shows
                                // fb_post_private. A reply without a privacy object throws
                                // JSONException, which is caught below, so no credit and no
                                // message.
                                String temp = response.getJSONObject().getJSONObject("privacy").getString("value");
                                if (temp != null) {
                                    temp = temp.trim().toUpperCase();
                                    if (!temp.equals("ALL_FRIENDS") && !temp.equals("EVERYONE")) {
                                        Helper.showAlertInfo(R.string.fb_post_private);
                                        pu = true;
                                    }
                                } else {
                                    Helper.report("H88-Privacy null");
                                }
                                if (!pu) {
                                    boolean superPost;
                                    Helper.add("EB21");
                                    int extra = AppSettings.SMS_EXTRA.intValue();
                                    if (extra < 0) {
                                        extra = 0;
                                    }
                                    // The full EXTRA_CREDIT is added unless FB_SHARE_LAST_FRAUD is
                                    // true. In that case EXTRA_CREDIT_MIN is added and the flag is
                                    // removed, so the reduced reward applies once per flag.
                                    if (!AppSettings.FB_SHARE_LAST_FRAUD.exist() || !AppSettings.FB_SHARE_LAST_FRAUD.booleanValue()) {
                                        extra += AppSetting.EXTRA_CREDIT.intValue();
                                        superPost = false;
                                    } else {
                                        extra += AppSetting.EXTRA_CREDIT_MIN.intValue();
                                        AppSettings.FB_SHARE_LAST_FRAUD.remove();
                                        superPost = true;
                                    }
                                    AppSettings.SMS_EXTRA.store(extra);
                                    // Records Facebook as the last credit source and sets
                                    // FB_SHARE_DONE, which shareOrInviteOnFB and shareFbOrTwitter
                                    // read for the next choice.
                                    AppSettings.EXTRA_LAST_FROM.store("FB");
                                    AppSettings.FB_SHARE_DONE.store(true);
                                    AppSettings.NO_CREDIT.remove();
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
                                    map.put("DEVICE_ID", Utils.getDeviceUniqueId());
                                    new HttpPostAsync(new HttpPostCallBack() {
                                        public void finshed(String response, Object... params) {
                                            if (response != null && response.trim().equals("DONE")) {
                                            }
                                        }
                                    }, AppSetting.FB_SHARE_UPDATE_URL.stringValue(), map).execute();
                                    // The message matches the reward: credit_added_min after the
                                    // reduced amount, credit_added otherwise.
                                    Helper.showAlertInfo(superPost ? R.string.credit_added_min : R.string.credit_added);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    requestGraph.setParameters(parameters);
                    requestGraph.executeAsync();
                }
            });
        }
        NewHomeActivity.shareDialog.show(linkContent);
        NewHomeActivity.fbCalled = true;
    }

    /**
     * Logs the Base64 SHA-1 digest of each signing certificate, the key-hash form the Facebook SDK
     * expects for app registration. Every exception is swallowed.
     */
    public static void getAndroidSignature(Context context) {
        try {
            for (Signature signature : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Utils.log("HashCode", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.toString();
        } catch (NoSuchAlgorithmException e) {
            e.toString();
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * Reads the SIM country ISO, upper-cased, and looks it up. When the telephony service fails or
     * gives null, "XX" is used and no lookup is done, so the CN_* values keep whatever they held
     * before.
     */
    public static void getCountryIndex() {
        String iso;
        try {
            TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager.getSimCountryIso() != null) {
                iso = manager.getSimCountryIso().trim().toUpperCase();
            } else {
                iso = "XX";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            iso = "XX";
        }
        if (iso != null && !iso.equals("XX")) {
            getCountryIndex(iso);
        }
    }

    /**
     * Scans the ISO column in order, and the found flag stops index at the first match. Only a
     * match copies that row's eight columns into the SplashScreen CN_* fields that newValidate
     * relies on. With no match nothing changes.
     */
    public static void getCountryIndex(String iso) {
        int index = -1;
        boolean found = false;
        for (String ccode : getCountryIsoCodes()) {
            if (!found) {
                index++;
                if (iso.equals(ccode)) {
                    found = true;
                    SplashScreen.CN_LABEL = AppConstants.COUNTRIES[index][0];
                    SplashScreen.CN_ISO = AppConstants.COUNTRIES[index][1];
                    SplashScreen.CN_PREFIX = AppConstants.COUNTRIES[index][2];
                    SplashScreen.CN_00 = AppConstants.COUNTRIES[index][3];
                    SplashScreen.CN_MOBILE_PREFIXS = AppConstants.COUNTRIES[index][4];
                    SplashScreen.CN_LANG = AppConstants.COUNTRIES[index][5];
                    SplashScreen.CN_TRUNK = AppConstants.COUNTRIES[index][6];
                    SplashScreen.CN_LENGTH = AppConstants.COUNTRIES[index][7];
                    System.out.println("CN : " + index + " - " + SplashScreen.CN_TRUNK + SplashScreen.CN_MOBILE_PREFIXS);
                }
            }
        }
    }

    public static String[] getCountryIsoCodes() {
        String[] isoCodes = new String[AppConstants.COUNTRIES.length];
        int i = 0;
        for (String[] arr : AppConstants.COUNTRIES) {
            isoCodes[i] = arr[1];
            i++;
        }
        return isoCodes;
    }

    /**
     * Older platform versions lack Display.getSize and throw NoSuchMethodError, so the size then
     * comes from the older getWidth and getHeight calls.
     */
    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError noSuchMethodError) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    /**
     * Flips the stored value's sign on each call and returns the new value. The first call stores
     * -1 and then returns 1, and later calls alternate -1, 1 and so on. A stored 0 stays 0.
     */
    private static int getLastFBShareType() {
        if (!AppSettings.LAST_FB_SHARE_TYPE.exist()) {
            AppSettings.LAST_FB_SHARE_TYPE.store(-1);
        }
        int last = -1 * AppSettings.LAST_FB_SHARE_TYPE.intValue();
        AppSettings.LAST_FB_SHARE_TYPE.store(last);
        return last;
    }

    /**
     * Runs when the Twitter composer returns. In SMS-only mode it only toasts. With no saved
     * handle it asks for one before checking, and otherwise it checks the saved handle at once.
     */
    public static void handleTwitterResult() {
        if (SplashScreen.MODE_SMS_ONLY) {
            Utils.toastAndLog(R.string.not_in_sms_mode);
        } else if (AppSettings.$TWITTER.stringValue() == null || AppSettings.$TWITTER.stringValue().equals("")) {
            add("E32");
            final EditText edittext = new EditText(appContext);
            edittext.setHint("@Example");
            showInputDialog(edittext, appContext.getString(R.string.tw_account), appContext.getString(R.string.check), appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String t = edittext.getText().toString().trim();
                    try {
                        ((InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                    Helper.checkTweet(t);
                }
            });
        } else {
            add("E31");
            checkTweet(AppSettings.$TWITTER.stringValue());
        }
    }

    /**
     * The same server gate as doShareFB, but against FB_INVITE_CHECK_URL and with only three
     * fields needed. For example, "SHARE|0|0" has max 0, so the invite proceeds after login if
     * needed.
     */
    public static void inviteFacebook(final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getResources().getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();
        Map<String, String> map = new HashMap<String, String>();
        map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
        map.put("DEVICE_ID", Utils.getDeviceUniqueId());
        new HttpPostAsync(new HttpPostCallBack() {
            public void finshed(String response, Object... params) {
                dialog.dismiss();
                Utils.debug("Response : " + response);
                if (response == null || !response.trim().startsWith("SHARE")) {
                    Helper.add("E94");
                    Helper.showAlertDialog(R.string.sharing, R.string.server_unreachable, activity);
                    return;
                }
                String[] tt = response.split("\\|");
                int have = Integer.parseInt(tt[1]);
                int max = Integer.parseInt(tt[2]);
                if (max <= 0 || have >= max) {
                    if (AccessToken.getCurrentAccessToken() == null) {
                        Helper.add("E92");
                        Helper.connectFBAndAction(2);
                        return;
                    }
                    Helper.add("E93");
                    Helper.finalFacebookInvitation();
                    return;
                }
                Helper.add("E91");
                Helper.showAlertDialog(R.string.sharing, activity.getResources().getString(R.string.wait_before_share, max - have), activity);
            }
        }, AppSetting.FB_INVITE_CHECK_URL.stringValue(), map).execute();
    }

    /**
     * Each install check looks up the official package name of that app.
     */
    public static boolean isFacebookInstalled(Context context) {
        return appInstalledOrNot(context, "com.facebook.katana");
    }

    public static boolean isTwitterInstalled(Context context) {
        return appInstalledOrNot(context, "com.twitter.android");
    }

    public static boolean isWhatsAppInstalled(Context context) {
        return appInstalledOrNot(context, "com.whatsapp");
    }

    // Normalises a phone number to international form for the current country, or returns null if it is not a valid mobile number
    public static String newValidate(String input) {
        if (input == null) {
            return null;
        }
        // When selectedMode is 1 and the input is longer than seven characters, the input is
        // returned unchanged with no cleaning or checks. For example, "06 12 34 56 78" comes back
        // as typed.
        if (NewHomeActivity.selectedMode != 1 || input.length() <= 7) {
            // Removes spaces, parentheses, hyphens and dots. A cleaned result under eight
            // characters is rejected.
            input = input.replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll("\\.", "");
            if (input.length() < 8) {
                return null;
            }
            // The country's international access prefix is turned into "+". With CN_00 "00",
            // "0033612345678" becomes "+33612345678". replaceFirst treats CN_00 as a regular
            // expression.
            if (input.startsWith(SplashScreen.CN_00)) {
                input = input.replaceFirst(SplashScreen.CN_00, "+");
            }
            // International numbers shorter than ten characters, counting the "+", are rejected.
            if (input.startsWith("+") && input.length() < 10) {
                return null;
            }
            boolean valide = false;
            // Numbers for the current country must begin with one of the comma-separated mobile
            // prefixes, unless the list is "*". Then, if CN_LENGTH is not "0", the total length
            // including "+" must equal it. With prefix "33", list "6,7" and length "12",
            // "+33612345678" passes.
            if (input.startsWith("+" + SplashScreen.CN_PREFIX)) {
                boolean prrefixValide = false;
                if (SplashScreen.CN_MOBILE_PREFIXS.equals("*")) {
                    valide = true;
                } else {
                    for (String prefix : SplashScreen.CN_MOBILE_PREFIXS.split(",")) {
                        if (!prrefixValide && input.startsWith("+" + SplashScreen.CN_PREFIX + prefix)) {
                            prrefixValide = true;
                            valide = true;
                        }
                    }
                }
                if (!valide) {
                    return null;
                }
                if (!SplashScreen.CN_LENGTH.equals("0") && input.length() != Integer.parseInt(SplashScreen.CN_LENGTH)) {
                    valide = false;
                }
            } else if (input.startsWith("+")) {
                return input;
            } else if (input.startsWith("0")) {
                input = input.replaceFirst("0", "+" + SplashScreen.CN_PREFIX);
                valide = false;
                boolean prrefixValide = false;
                if (SplashScreen.CN_MOBILE_PREFIXS.equals("*")) {
                    valide = true;
                } else {
                    for (String prefix : SplashScreen.CN_MOBILE_PREFIXS.split(",")) {
                        if (!prrefixValide && input.startsWith("+" + SplashScreen.CN_PREFIX + prefix)) {
                            prrefixValide = true;
                            valide = true;
                        }
                    }
                }
                if (!valide) {
                    return null;
                }
                if (!SplashScreen.CN_LENGTH.equals("0") && input.length() != Integer.parseInt(SplashScreen.CN_LENGTH)) {
                    valide = false;
                }
            } else {
                return null;
            }
            if (!valide) {
                return null;
            }
            return input;
        }
        return input;
    }

    /**
     * Month, day and time in the default time zone, with no year, for example "03/14 09:05:07".
     */
    public static String now() {
        return new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date());
    }

    /**
     * For a FragmentActivity, a back-stack entry is popped only while more than one exists. With
     * one entry or none the activity finishes, so the first fragment is never popped on its own.
     */
    public static void onBackPressed(Activity activity) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
                return;
            } else {
                activity.finish();
                return;
            }
        }
        activity.finish();
    }

    /**
     * Four digits drawn independently with java.util.Random, so leading zeros are possible, for
     * example "0427".
     */
    public static String randomNumber() {
        String s = "";
        String ch = "0123456789";
        Random rand = new Random();
        for (int i = 0; i < 4; i++) {
            s = s + ch.charAt(rand.nextInt(ch.length()));
        }
        return s;
    }

    /**
     * Six characters drawn from the 62 digits and letters, case-sensitive.
     */
    public static String randomStr() {
        String s = "";
        String ch = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        Random rand = new Random();
        for (int i = 0; i < 6; i++) {
            s = s + ch.charAt(rand.nextInt(ch.length()));
        }
        return s;
    }

    /**
     * Sends nothing while SplashScreen.noInternetConnection is set. Otherwise it posts the version
     * line plus the description, and null becomes "null". The destination is the encoded "erru"
     * setting or ErrorReporter.REPORT_URL, the user id is the device id or "first", and the reply
     * is ignored.
     */
    public static void report(String errDescription) {
        if (errDescription == null) {
            errDescription = "null";
        }
        if (!SplashScreen.noInternetConnection) {
            String erreur = "==> Report - VER : " + Security.readPlainString("VER") + "\n";
            erreur = erreur + errDescription;
            Map<String, String> map = new HashMap<String, String>();
            String cus = null;
            try {
                cus = Security.readEncodedString("erru");
            } catch (Exception e) {
            }
            String uKey = Utils.getDeviceUniqueId();
            if (cus == null) {
                cus = ErrorReporter.REPORT_URL;
            }
            if (uKey == null) {
                uKey = "first";
            }
            map.put("userId", uKey);
            map.put("details", erreur);
            Utils.log("SENDING ....");
            new HttpPostAsync(new HttpPostCallBack() {
                public void finshed(String response, Object... params) {
                }
            }, cus, map).execute();
        }
    }

    /**
     * Builds the version line, the category, the full stack trace and then each cause's trace.
     * Unlike the single-argument report, the user id comes from the encoded "uid" value. It also
     * records ALL_ERREUR_EXCEPTION in the trail.
     */
    public static void report(String cat, Exception e) {
        if (!SplashScreen.noInternetConnection) {
            String erreur = " VER : " + Security.readPlainString("VER") + " ==> EXCEPTION : " + cat + " \n\n";
            StringWriter writer = new StringWriter();
            PrintWriter trace = new PrintWriter(writer);
            e.printStackTrace(trace);
            erreur = erreur + writer.toString() + "\n" + "Cause : \n" + "======= \n";
            for (Throwable throwable = e.getCause(); throwable != null; throwable = throwable.getCause()) {
                // The writer's buffer is reset before each cause, so every cause trace is appended
                // once instead of the whole buffer repeating.
                writer.getBuffer().setLength(0);
                throwable.printStackTrace(trace);
                erreur = erreur + writer.toString();
            }
            trace.close();
            erreur = erreur + "**** End of current Report ***";
            Map<String, String> map = new HashMap<String, String>();
            String cus = null;
            String uKey = null;
            try {
                // If reading "uid" throws after "erru" was read, the destination is kept and only
                // the user id falls back to "first".
                cus = Security.readEncodedString("erru");
                uKey = Security.readEncodedString("uid");
            } catch (Exception ex) {
            }
            if (cus == null) {
                cus = ErrorReporter.REPORT_URL;
            }
            if (uKey == null) {
                uKey = "first";
            }
            map.put("userId", uKey);
            map.put("details", erreur);
            add("ALL_ERREUR_EXCEPTION");
            new HttpPostAsync(new HttpPostCallBack() {
                public void finshed(String response, Object... params) {
                }
            }, cus, map).execute();
        }
    }

    /**
     * With the Facebook app installed and not in SMS-only mode, a confirmation dialog comes first.
     * Its first button, placed as the negative one, runs doShareFB. Otherwise doShareFB starts at
     * once.
     */
    private static void shareFacebook(final Activity activity) {
        if (isFacebookInstalled(activity) && !SplashScreen.MODE_SMS_ONLY) {
            add("E85");
            showAlertDialog(R.string.fb_title, R.string.fb_share_question, R.string.share_on_fb, R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Helper.doShareFB(activity);
                    Helper.add("E86");
                }
            }, null);
        } else {
            add("E87");
            doShareFB(activity);
        }
    }

    /**
     * Uses SplashScreen.shareApps to see which networks are offered, and does nothing when neither
     * is listed. With only one, that network is used.
     */
    public static void shareFbOrTwitter(Activity activity) {
        add("E7");
        boolean tw = false;
        boolean fb = false;
        for (String one : SplashScreen.shareApps) {
            if (one != null && one.equals("Twitter")) {
                tw = true;
            }
            if (one != null && one.equals("Facebook")) {
                fb = true;
            }
        }
        if (fb || tw) {
            if (!fb) {
                add("E71");
                shareTwitterMessage(appContext);
            } else if (!tw) {
                add("E72");
                shareOrInviteOnFB(currentActivity());
            } else if (AppSettings.EXTRA_LAST_FROM.stringValue() == null || (AppSettings.FB_INVITE_DONE.booleanValue() && AppSettings.FB_SHARE_DONE.booleanValue())) {
                add("E74");
                shareTwitterMessage(appContext);
            } else {
                add("E73");
                shareOrInviteOnFB(currentActivity());
            }
        }
    }

    /**
     * With invites disabled, a post share always follows. With posts enabled and a last source
     * other than FB, a last source of INVITE leads to a post share, and otherwise
     * getLastFBShareType alternates between post and invite. Every other case invites, for example
     * a last source of FB.
     */
    public static void shareOrInviteOnFB(Activity activity) {
        if (!AppSetting.SHARE_INVITE_ENABLED.booleanValue()) {
            shareFacebook(activity);
            return;
        }
        if (AppSetting.SHARE_POST_ENABLED.booleanValue() && (AppSettings.EXTRA_LAST_FROM.stringValue() == null || !AppSettings.EXTRA_LAST_FROM.stringValue().equals("FB"))) {
            if (AppSettings.EXTRA_LAST_FROM.stringValue() != null && AppSettings.EXTRA_LAST_FROM.stringValue().equals("INVITE")) {
                shareFacebook(activity);
                return;
            }
            if (getLastFBShareType() < 0) {
                shareFacebook(activity);
                return;
            }
        }
        inviteFacebook(activity);
    }

    /**
     * Asks TW_CHECK_URL whether a tweet may earn credit. The dialogs use appContext, so the given
     * context only supplies the tweet text.
     */
    public static void shareTwitterMessage(Context context) {
        add("E2");
        final String shareText = context.getResources().getString(R.string.tweet_text) + " " + AppSetting.SHARE_URL_TW.stringValue();
        final ProgressDialog dialog = new ProgressDialog(appContext);
        dialog.setMessage(appContext.getResources().getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();
        Map<String, String> map = new HashMap<String, String>();
        map.put("APP_KEY", SplashScreen.APP_SECURE_KEY);
        map.put("DEVICE_ID", Utils.getDeviceUniqueId());
        new HttpPostAsync(new HttpPostCallBack() {
            public void finshed(String response, Object... params) {
                dialog.dismiss();
                Utils.debug("CHARE TW : " + response);
                if (response == null || !response.trim().startsWith("SHARE")) {
                    Helper.add("E23");
                    Helper.showAlertDialog(R.string.sharing, R.string.server_unreachable, appContext);
                    return;
                }
                String[] tt = response.split("\\|");
                int nbTime = Integer.parseInt(tt[1]);
                int max = Integer.parseInt(tt[2]);
                // Tweeting is allowed when max is zero or less or nbTime has reached max.
                // Otherwise the wait message shows the difference, for example 1 for "SHARE|2|3".
                if (max <= 0 || nbTime >= max) {
                    Helper.add("E22");
                    try {
                        Intent tweetIntent = new Intent();
                        tweetIntent.setAction(Intent.ACTION_SEND);
                        // The date and time are appended, so tweets sent in different minutes
                        // carry different text.
                        tweetIntent.putExtra(Intent.EXTRA_TEXT, shareText + " - " + Utils.formattedDate(new Date(), "(dd/MM - HH:mm)"));
                        tweetIntent.putExtra(Intent.EXTRA_SUBJECT, "FreeTalk");
                        tweetIntent.setPackage("com.twitter.android");
                        tweetIntent.setType("text/plain");
                        // Opened for a result with code 5923, which commonOnResult sends to
                        // handleTwitterResult. Without the Twitter app, starting the intent throws
                        // and the catch reports it and toasts tw_unavailable.
                        Helper.currentActivity().startActivityForResult(tweetIntent, 5923);
                        return;
                    } catch (Exception e) {
                        Helper.report("Twitter share", e);
                        Utils.toastAndLog(R.string.tw_unavailable);
                        e.printStackTrace();
                        return;
                    }
                }
                Helper.showAlertDialog(R.string.sharing, appContext.getResources().getString(R.string.wait_before_share, max - nbTime), appContext);
                Helper.add("E21");
            }
        }, AppSetting.TW_CHECK_URL.stringValue(), map).execute();
    }

    /**
     * Sends plain text to the WhatsApp package. A missing app or any other failure is reported and
     * not rethrown.
     */
    public static void shareWhatsAppMessage(Context context, String shareText) {
        try {
            Intent tweetIntent = new Intent();
            tweetIntent.setAction(Intent.ACTION_SEND);
            tweetIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            tweetIntent.setPackage("com.whatsapp");
            tweetIntent.setType("text/plain");
            context.startActivity(tweetIntent);
        } catch (Exception e) {
            report("WhatsApp share", e);
            e.printStackTrace();
        }
    }

    public static void showAlertDialog(int titleId, int messageId) {
        showAlertDialog(titleId, messageId, null, false);
    }

    /**
     * A title id of zero or less leaves the dialog without a title. The strings are resolved here,
     * so an invalid message or button id throws before any dialog is built.
     */
    public static void showAlertDialog(int titleId, int messageId, int txtBtn1, int txtBtn2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        String title = null;
        if (titleId > 0) {
            title = appContext.getResources().getString(titleId);
        }
        showAlertDialog(title, appContext.getResources().getString(messageId), appContext.getResources().getString(txtBtn1), appContext.getResources().getString(txtBtn2), listener1, listener2);
    }

    public static void showAlertDialog(int titleId, int messageId, Context context) {
        showAlertDialog(titleId, messageId, context, false);
    }

    /**
     * The dialog is built on appContext. The context argument is only finished when finish is true
     * and OK is pressed, and it must then be an Activity. Every call records hl22.
     */
    public static void showAlertDialog(int titleId, int messageId, final Context context, final boolean finish) {
        add("hl22");
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (finish && context != null) {
                        ((Activity) context).finish();
                    }
                }
            });
            builder.create();
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showAlertDialog(int titleId, String message, Context context) {
        add("hl22");
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(titleId).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create();
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null listeners become no-ops, so those buttons only dismiss. txtBtn1 becomes the negative
     * button and txtBtn2 the positive one.
     */
    public static void showAlertDialog(String title, String message, String txtBtn1, String txtBtn2, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        if (listener1 == null) {
            listener1 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        }
        if (listener2 == null) {
            listener2 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };
        }
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(title).setMessage(message).setNegativeButton(txtBtn1, listener1).setPositiveButton(txtBtn2, listener2);
            builder.create();
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showAlertInfo(int messageId, int btnId, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage(messageId).setPositiveButton(btnId, listener);
            builder.create();
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The message is formatted with params outside the try, so a bad id or format throws to the
     * caller. Only dialog errors are caught.
     */
    public static void showAlertInfo(int messageId, Object... params) {
        String msgTxt = appContext.getString(messageId, params);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setMessage(msgTxt).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create();
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The field is forced to one line. Cancel just cancels the dialog. Nothing is caught here, so
     * a bad appContext throws to the caller.
     */
    public static void showInputDialog(EditText input, String title, String positiveBtnTxt, String negativeBtnTxt, DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
        alert.setTitle(title);
        input.setMaxLines(1);
        input.setLines(1);
        input.setSingleLine();
        alert.setView(input);
        alert.setPositiveButton(positiveBtnTxt, positiveListener);
        alert.setNegativeButton(negativeBtnTxt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * When posts, invites and tweets are all disabled, only an information message appears.
     * Otherwise the dialog's share button calls shareFbOrTwitter, which needs appContext to be an
     * ActionBarActivity for the cast.
     */
    public static void showNoCreditMessage() {
        if (!AppSetting.SHARE_INVITE_ENABLED.booleanValue() && !AppSetting.SHARE_POST_ENABLED.booleanValue() && !AppSetting.SHARE_TW_ENABLED.booleanValue()) {
            add("S93");
            showAlertInfo(R.string.no_credit_no_share);
        } else {
            add("S91");
            showAlertDialog(R.string.no_credit_title, R.string.no_credit_share, R.string.later, R.string.share_btn, null, new DialogInterface.OnClickListener() {
                @SuppressLint({"NewApi"})
                public void onClick(DialogInterface dialog, int which) {
                    Helper.add("S888");
                    Helper.shareFbOrTwitter((ActionBarActivity) appContext);
                }
            });
        }
    }
}
