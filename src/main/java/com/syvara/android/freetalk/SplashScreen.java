/*
 * Starts the app: it resets process-wide static state, makes sure a country is known (asking the
 * user when none is stored), then runs PrefetchData in the background to load the native app key,
 * initialise Security and the settings, record launch data and restore the saved ads. When that
 * finishes, the UI thread sets the locale, starts push registration, polls for the GCM
 * registration id, optionally checks the SMS API state, and moves on to an ad screen,
 * VoiceMessageActivity or NewHomeActivity. Many public static fields here are read by other
 * screens, such as ReportActivity reading noInternetConnection and APP_SECURE_KEY. As the
 * ContentLoader callback, it also merges newly loaded ads into ADS and stores them.
 */
package com.syvara.android.freetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.syvara.android.freetalk.ads.FirstAdFragment;
import com.syvara.android.freetalk.core.AL;
import com.syvara.android.freetalk.core.AppConstants;
import com.syvara.android.freetalk.core.Helper;
import com.syvara.android.freetalk.core.AppSetting;
import com.syvara.android.freetalk.core.AppSettings;
import com.syvara.android.freetalk.tools.DataHandler;
import com.syvara.android.freetalk.tools.UserEmailFetcher;
import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.facebook.FacebookSdk;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

import org.apache.common.HttpPostAsync;
import org.apache.security.ConfigLoader;
import org.apache.security.Security;
import org.dorvovik.ads.Ad;
import org.dorvovik.ads.AdsBean;
import org.dorvovik.ads.ContentLoader;
import org.dorvovik.ads.ContentLoaderCallBack;
import org.dorvovik.ads.Utils;

public class SplashScreen extends Activity implements ContentLoaderCallBack {

  static{
    System.loadLibrary("secure-module-jni");
  }
  
  public static native int m1(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth, int tenth, int eleventh, int twelfth, int thirteenth, int fourteenth);
  
  
  /**
   * Static handle to the current instance; PrefetchData and the push code pass it where a Context
   * is needed.
   */
  public static Context cc;
  public static boolean noInternetConnection = false;
  public static boolean formation2Seen = false;
  public static boolean exitRequested = false;
  public static Ad firstAd;
  private static boolean checkPlayServicesLaunched = false;
  public static String LOCALE = "ENG";
  public static boolean MODE_SMS_ONLY = true;
  public static String smsApiLastKO = null;
  public static boolean smsFlashMode = false;
  public static String smsNormalApis = null;
  public static String smsBestApis = null;
  public static int smsNormalIndex = 0;
  public static int smsBestIndex = 0;
  public static String APP_SECURE_KEY = "";
  public static List<String> shareApps;
  /**
   * Time in milliseconds of the previous launch, or 0 when none was stored; PrefetchData reads it
   * before overwriting the stored value with the current time.
   */
  static long LAST_EXEC;
  public static Ad[] carosel;
  
  /**
   * Set by PrefetchData, from the stored JSON or as an empty AdsBean, so it is non-null once that
   * task has run; deleteOldFiles and onFinish dereference it.
   */
  public static AdsBean ADS = null;
  
  // Collecting country information .....
  public static String CN_LABEL;
  public static String CN_PREFIX; 
  public static String CN_00; 
  public static String CN_MOBILE_PREFIXS; 
  public static String CN_LANG;
  public static String CN_TRUNK;
  public static String CN_LENGTH;
  public static String CN_ISO;
    
  class PrefetchData extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      // The native key must be loaded first because the next line passes APP_SECURE_KEY to
      // Security.init, replacing the null-key init done in onCreate.
      loadSecureAppKey();
      Security.init(getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE), APP_SECURE_KEY);
      String lastVersion = Security.readPlainString("VER");
      int versionCode = getAppVersion(cc);
      boolean seenVersion = true;
      // seenVersion ends up true only when the installed version code is above the stored "VER":
      // stored "12" with version 13 gives true, while stored "12" with version 12, or no stored
      // value, gives false.
      if(lastVersion == null || versionCode <= Integer.parseInt(lastVersion)){
        seenVersion = false;
      } else {
        System.out.println("NEW VERSION ......");
      }
      ConfigLoader.init(seenVersion);
      AppSettings.validateEnumOnDevMode();
      Utils.DEBUG = false;
      SplashScreen.MODE_SMS_ONLY = AppSetting.MODE_SMS_ONLY.booleanValue();
      // store data in security memory that current version saved
      Security.storePlainString("VER", versionCode + "");
      //store version code in settings
      AppSettings.$VER.store(versionCode);
      Security.storePlainString("CN", CN_ISO);
      AppSettings.NBR_LAUNCH.increment();
      Helper.add("## " + Utils.formattedDate(new Date(), "dd/MM - HH:mm") + " (" + AppSettings.NBR_LAUNCH.intValue() + ") ");
      if(!AppSettings.$DEVICE_ID.exist()){
        AppSettings.$DEVICE_ID.store(Utils.getDeviceUniqueId());
      }
      if(!AppSettings.$USR_EMAIL.exist()){
        String email = UserEmailFetcher.getEmail(getApplicationContext());
        AppSettings.$USR_EMAIL.store(email);
      }
      //Saved country in settings
      AppSettings.$CN.store(CN_ISO);
      Gson gson = new Gson();
      if(AppSettings.ADS.exist()){
        try{
          ADS = gson.fromJson(AppSettings.ADS.stringValue(), AdsBean.class);
        } catch(Exception e){
          e.printStackTrace();
        }
      }
      if(ADS == null){
        ADS = new AdsBean();
      }
      try{
        // Encoded storage goes through the keyed Security set up above; a failure here is ignored
        // so the launch goes on.
        Security.storeEncodedString("uid", AppSettings.$DEVICE_ID.stringValue());
      }catch (Exception e) {
        //DO NOTHING .......
      } 
      // Rebuilt on every launch: Twitter needs both the app and its setting, WhatsApp only the
      // app, Facebook either share setting.
      shareApps = new ArrayList<String>();
      if(Helper.isTwitterInstalled(cc) && AppSetting.SHARE_TW_ENABLED.booleanValue()){
        shareApps.add("Twitter");
      }
      if(Helper.isWhatsAppInstalled(cc)){
        shareApps.add("WhatsApp");      
      }
      if(AppSetting.SHARE_POST_ENABLED.booleanValue() || AppSetting.SHARE_INVITE_ENABLED.booleanValue()){
        shareApps.add("Facebook");
      }
      if(AppSettings.LAST_APP_LAUNCH_TIME.exist()){
        LAST_EXEC = AppSettings.LAST_APP_LAUNCH_TIME.longValue();
      }
      AppSettings.LAST_APP_LAUNCH_TIME.store(System.currentTimeMillis());
      FacebookSdk.sdkInitialize(cc);
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      DataHandler.synchroniseData();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      try{
        // ISO3 language of the current locale upper-cased, for example "FRA"; any exception leaves
        // the "ENG" default.
        LOCALE = getResources().getConfiguration().locale.getISO3Language().toUpperCase();
        System.out.println("LOCALLL : "+LOCALE);
      } catch(Exception e){
        LOCALE = "ENG";
      }
      // Registered here as well as in onResume, since onResume may run before this task finishes.
      registerReceivers();
      PushManager pushManager = PushManager.getInstance(cc);
      try {
        pushManager.onStartup(cc);
      } catch (Exception e) {
      }
      pushManager.registerForPushNotifications();      
      checkMessage(getIntent());
      // The Handler is created on the UI thread in onPostExecute, so every poll runs on that
      // thread.
      final Handler handler = new Handler();
      // Polls for the GCM registration id and synchronises once it is available
      handler.postDelayed(new Runnable() {
        int attempts = 0;
        @Override
        public void run() {
          final String registrationId = GCMRegistrar.getRegistrationId(cc);
          if (registrationId != null && !registrationId.trim().equals("")) {
            AppSettings.$REGISTRATION_ID.store(registrationId);
            DataHandler.synchroniseData();
          }
          // Checks run at 3, 6, 9, 12, 15 and 18 seconds: attempts goes from 0 to 5, and with
          // attempts at 5 no further poll is scheduled, so there are at most six checks.
          if ((registrationId == null || registrationId.trim().equals("")) && attempts < 5) {
            attempts++;
            handler.postDelayed(this, 3000);
          }
        }
      }, 3000);
      
      // Checking SMS API
      if (!MODE_SMS_ONLY) {
        String lastApi = AppSettings.LAST_SMS_API_STATE.stringValue();
        // An empty stored state falls back to AppSetting.SMS_API_INITIAL.
        if (lastApi == null || lastApi.trim().equals("")) {
          lastApi = AppSetting.SMS_API_INITIAL.stringValue();
        }
        AL.extractApiResult(lastApi);
        AL.getSMSApiState();
      }
      // end checking
      goToMainActivityOrAds();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }
  }

  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
  private static final String PROPERTY_APP_VERSION = "appVersion";
  public static final String PROPERTY_REG_ID = "registration_id";
  public static final String EXTRA_MESSAGE = "message";
  
  /**
   * True once at least x hours have passed since the previous launch, measured in fractional
   * hours: a launch 4.5 hours ago gives 4.5, so x of 4 is true and x of 5 false. Always false when
   * no previous launch was recorded (LAST_EXEC is 0).
   */
  public static boolean apresXHeures(int x) {
    float diff = (System.currentTimeMillis() - LAST_EXEC) / 3600000f;
    return LAST_EXEC != 0 && diff >= x;
  }

  /**
   * Map keys are taken as local file paths: the file of each ad whose shouldBeDeleted(delayHours)
   * is true is deleted, and Ad.toArray is then applied to the map as it was passed in.
   */
  private static Ad[] checkAndRemoveOldFiles(SortedMap<String, Ad> sort, int delayHours) {
    ArrayList<String> filesToRemove = new ArrayList<String>();
    // Collecting the local files of ads that should be deleted
    for (String k : sort.keySet()) {
      Ad ad = sort.get(k);
      if (ad.shouldBeDeleted(delayHours)) {
        filesToRemove.add(k);
      }
    }
    // removing old files ...
    for (String url : filesToRemove) {
      try {
        File toDelete = new File(url);
        toDelete.delete();
      } catch (Exception e) {
        e.printStackTrace();
      } 
    }
    Ad[] ads = Ad.toArray(sort);
    return ads;
  }
  
  /**
   * Deletes the images of expired first ads and stores the remaining ones
   */
  public static void deleteOldFiles(int delayHours) {
    // Ads that are kept stay in their original order; the filtered list replaces the first ads and
    // the whole AdsBean is written back as JSON, so the expired entries are gone from storage too.
    if(ADS.getFirstAds() != null && ADS.getFirstAds().length > 0){
      // Checking first ads, only if first Ads is not empty
      List<Ad> firstAdsToShow = new ArrayList<Ad>();
      ArrayList<String> filesToRemove = new ArrayList<String>();
      Ad[] fAds = ADS.getFirstAds();
      for (Ad first : fAds) {
        if (first.shouldBeDeleted(delayHours)) {
          filesToRemove.add(first.getLocalImage());
        } else {
          firstAdsToShow.add(first);
        }
      }
      // removing old files ...
      for (String url : filesToRemove) {
        try {
          File toDelete = new File(url);
          toDelete.delete();
        } catch (Exception e) {
          e.printStackTrace();
        }
        
      }
      ADS.setFirstAds(firstAdsToShow.toArray(new Ad[firstAdsToShow.size()]));
      // storing remaining ads
      String newAds = new Gson().toJson(ADS, AdsBean.class);
      AppSettings.ADS.store(newAds);
    }
 
  }
  
  
  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  static int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // A missing own package is turned into an unchecked exception so callers need no catch.
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  public void goToMainActivityOrAds() {
    // The first ad is picked only when AL.showAds allows it; otherwise firstAd is cleared, so an
    // ad from an earlier run is never kept.
    if(AL.showAds()){
      firstAd = AL.getFirstAd();
    } else {
      firstAd = null;
    }
  
    Intent intent = null; 
    if (firstAd != null) {
      // When an ad is shown, the time and the current launch count are stored in LAST_TIME and
      // LAST_AD_LAUNCH.
      AppSettings.LAST_TIME.store(System.currentTimeMillis());
      AppSettings.LAST_AD_LAUNCH.store(AppSettings.NBR_LAUNCH.intValue());
      intent = new Intent(this, FirstAdFragment.class);
    } else if(MODE_SMS_ONLY) {
      intent = new Intent(this, VoiceMessageActivity.class);
    } else {
      intent = new Intent(this, NewHomeActivity.class);
    }    
    startActivity(intent);
    // finish removes the splash from the back stack, so back from the next screen does not return
    // here.
    finish();
  }
  
  public native String loadSecureAppKey();
  
  public void getAppSecretId(int id){
    // The sign is dropped: ids 42 and -42 both give "IT_SIDES_42". Negating Integer.MIN_VALUE
    // overflows back to itself, so that id keeps its minus sign.
    APP_SECURE_KEY = "IT_SIDES_" + ((id < 0) ? (id*-1) : id);
  }
  private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
    @Override
    protected void onMessageReceive(Intent intent) {
      // The push title is only logged through showMessage.
      String message = intent.getExtras().getString("title");
      showMessage("=== push message is " + message);
    }
  };
  
  BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
    @Override
    public void onRegisterActionReceive(Context context, Intent intent) {
      // Registration broadcasts go through the same extra checks as the launch intent.
      checkMessage(intent);
    }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash);
    cc = this;
    // These statics outlive any one activity instance within the process, so each start puts them
    // back to their defaults before any other screen reads them.
    noInternetConnection = false;
    formation2Seen = false;
    exitRequested = false;
    checkPlayServicesLaunched = false;
    smsNormalIndex = 0;
    smsBestIndex = 0;
    smsApiLastKO = null;
    HttpPostAsync.runningTasks = new ArrayList<>();
    // A first init without a key so that plain values such as "CN" can be read here; PrefetchData
    // repeats the init with the loaded key.
    Security.init(getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE), null);
    Utils.internetOk(true);
    ContentLoader.clCallBack = this;
    Helper.appContext = this;
    Helper.getCountryIndex();
    if(CN_ISO == null) {
      try {
        CN_ISO = Security.readPlainString("CN");
      } catch (Exception e) {
      }
    }
    // With no country known, the user must pick one before PrefetchData starts, so the chooser
    // can't be dismissed without a choice. Each AppConstants.COUNTRIES row holds eight fields in the order
    // assigned here.
    if(CN_ISO == null || CN_ISO.trim().equals("")) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getString(R.string.icion));
      builder.setCancelable(false);
      builder.setItems(Helper.countriesNames(), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          CN_LABEL = AppConstants.COUNTRIES[which][0];
          CN_ISO = AppConstants.COUNTRIES[which][1];
          CN_PREFIX = AppConstants.COUNTRIES[which][2];
          CN_00 = AppConstants.COUNTRIES[which][3];
          CN_MOBILE_PREFIXS = AppConstants.COUNTRIES[which][4];
          CN_LANG = AppConstants.COUNTRIES[which][5];
          CN_TRUNK = AppConstants.COUNTRIES[which][6];
          CN_LENGTH = AppConstants.COUNTRIES[which][7];
          // PrefetchData runs only after a country is picked, so the background work always has
          // CN_ISO set.
          new PrefetchData().execute();
        }
      });
      AlertDialog mDialog = builder.create();
      mDialog.show();
    } else {
      // A stored or detected country skips the dialog and starts the background work at once.
      Helper.getCountryIndex(CN_ISO);
      new PrefetchData().execute();
    }
   
  }

  public void registerReceivers() {
    // Registration receiver
    IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
    // Passing the C2D_MESSAGE permission means the system only delivers this broadcast from
    // senders that hold it.
    registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);

    registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));

  }
  
  /**
   * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered. That
   * is swallowed because onPause can run before registerReceivers, and onDestroy after onPause.
   */
  public void unregisterReceivers() {
    // Unregister receivers on pause
    try {
      unregisterReceiver(mReceiver);
    } catch (Exception e) {
      // pass
    }

    try {
      unregisterReceiver(mBroadcastReceiver);
    } catch (Exception e) {
      // pass through
    }
  }

  final void showMessage(String message) {
    System.out.println("-> PushNotification : " + message);
  }

  /**
   * Logs the first push-related extra found on the given intent, then removes the matching extra
   * from the activity's own intent, so a later checkMessage(getIntent()) does not report the same
   * event again.
   */
  final void checkMessage(Intent intent) {
    if (intent != null) {
      if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
        showMessage("****** push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
      } else if (intent.hasExtra("REGISTER_EVENT")) {
        showMessage("register");
      } else if (intent.hasExtra("UNREGISTER_EVENT")) {
        showMessage("unregister");
      } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
        showMessage("register error");
      } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
        showMessage("unregister error");
      }
      resetIntentValues();
    }
  }

  /**
   * Will check main Activity intent and if it contains any PushWoosh data, will clear it
   */
  private void resetIntentValues() {
    Intent mainAppIntent = getIntent();

    // Only the first matching extra is removed on each call, in the same order as in checkMessage.
    if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
      mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
    } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
      mainAppIntent.removeExtra("REGISTER_EVENT");
    } else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
      mainAppIntent.removeExtra("UNREGISTER_EVENT");
    } else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
      mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
    } else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
      mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
    }

    setIntent(mainAppIntent);
  }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come first, because checkMessage clears extras from getIntent(), which
		// has to be this new intent.
		setIntent(intent);
		checkMessage(intent);
	}

	@Override
	public void onStart() {
	    super.onStart();
	    Helper.appContext = this;
	  }
  @Override
  public void onPause() {
    super.onPause();
    unregisterReceivers();
  }

  @Override
  public void onResume() {
    super.onResume();
    registerReceivers();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // onPostExecute may register them after the last onPause
    unregisterReceivers();
  }

  @Override
  public void onFinish(AdsBean data) {
    // The first ads and videos already held are joined with the newly loaded ones; every other
    // field comes from data alone, because ADS is replaced by it.
    Ad[] fAds = Ad.concat(ADS.getFirstAds(), data.getFirstAds());
    Ad[] videos = Ad.concat(ADS.getVideos(), data.getVideos());
    ADS = data;
    ADS.setFirstAds(fAds);
    ADS.setVideos(videos);
    //SAVE JSON (data)....
    String json = new Gson().toJson(ADS, AdsBean.class);
    // The JSON is only stored once Security reports it is initialised.
    if(json != null && Security.initialized()) {
      AppSettings.ADS.store(json);
      Utils.debug("Store New JSON : "+json);
    }
  }

}
