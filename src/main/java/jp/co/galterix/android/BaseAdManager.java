/*
 * Holds the tracking state for one app install. On construction it reads and checks the app's
 * manifest meta-data, settles on a device identifier, restores conversion parameters saved in
 * private files, makes a per-instance transaction id and then builds a user-agent string. Device
 * identity flows from getDeviceId into setXuniq, which prefers a stored random UUID over the
 * telephony ID. A referrer string flows through updateConversion into saveConversion, so that a
 * later instance's loadConversion sees the same xuid and xroute. Most state-changing methods are
 * synchronized on the instance, but refferer is a static field shared by every instance.
 */
package jp.co.galterix.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Constants supplies the IS_LOG_OUTPUT_URL flag used when loadApplicationInfo logs its results.
 */
public class BaseAdManager implements Constants {

    /** Context */
    private Context context = null;

    /** XUniq */
    private String xuniq = "";

    /** APPTIZER_APP_ID */
    private String appId = "";

    /** APPTIZER_APP_OPTIONS */
    private String appOptions = "";

    /** APPTIZER_SERVER_URL */
    private String serverUrl = "";

    /** xuid */
    private String xuid = "";

    /** xroute */
    private String xroute = "";

    /** APPTIZER_INSTALL_CV */
    private String installCv = "";

    /** APPTIZER_TEST_MODE */
    private String testMode = "";

    /** reffer */
    public static String refferer = "";

    /** xtid */
    private String xtid = "";

    /** user agent */
    private String userAgent;

    /** version name */
    private String versionName = "";

    /** web conversion is completed */
    private boolean webConversionCompleted = false;

    /** application conversion is completed */
    private boolean appConversionCompleted = false;

    /** conversion page opened */
    private boolean conversionPageOpened = false;

    /** デバイスID */
    private String deviceId = "";

    /** デバイスIDがランダムIDであるかどうか */
    private Boolean isDeviceIdRandom = false;

    /**
     * Order matters here. loadApplicationInfo runs first so that its debuggable check can turn on
     * logging for the later steps and so that versionName is set before the user agent is built.
     * It throws IllegalStateException from validateApplicationInfo when the manifest values fail,
     * so no instance is created with a bad app id or server URL.
     */
    public BaseAdManager(Context context) {

        this.context = context;

        loadApplicationInfo();
        setXuniq();
        loadConversion();
        setXtid();

        // Release R, model M, device D and version name V give
        // "APPTIZERSMPHSDK/Android/v1.0/APPTIZER/R/M/D/V". versionName stays empty if
        // loadApplicationInfo returned early.
        MessageFormat format = new MessageFormat("APPTIZERSMPHSDK/Android/v1.0/APPTIZER/{0}/{1}/{2}/{3}");
        userAgent = format.format(new String[] {Build.VERSION.RELEASE,
                Build.MODEL, Build.DEVICE, versionName});
    }

    /**
     * リファラーからトラッキングに必要なパラメタを取得をして保持する。
     */
    public synchronized void updateConversion(String referrer) {

        // A null or empty referrer leaves xuid, xroute and the saved file untouched.
        if (referrer == null || referrer.length() == 0) {
            return;
        }

        AdmageLog.d("APPTIZER", "referrer: " + referrer);

        // Read parameters.
        String[] parameters = referrer.split("&");
        // For example, "_xuid=u1&_xroute=r2&foo=3" sets xuid to u1 and xroute to r2 and ignores
        // foo. A pair such as "_xuid=a=b" splits into three parts and is skipped. Values are not
        // URL-decoded, a repeated key keeps its last value, and an absent key keeps its previous
        // value.
        for (String parameter : parameters) {
            String[] ary = parameter.split("=");
            if (ary.length == 2) {
                if ("_xuid".equals(ary[0])) {
                    this.xuid = ary[1];
                }
                if ("_xroute".equals(ary[0])) {
                    this.xroute = ary[1];
                }
            }
        }

        // Save conversion.
        saveConversion();

        AdmageLog.d("APPTIZER", new MessageFormat("update: xuid={0} xroute={1}").format(
                new String[] {this.xuid, this.xroute}));
    }

    /**
     * xuid、xrouteをファイルに保存する。
     */
    private void saveConversion() {

        // Writes both values as a Properties file in app-private storage, replacing any earlier
        // copy. Failures are only logged, so the in-memory values stay set even when nothing
        // reaches disk.
        FileOutputStream stream = null;
        try {
            Properties property = new Properties();
            property.setProperty("xuid", this.xuid);
            property.setProperty("xroute", this.xroute);

            // xuid設定
            this.setXuid(this.xuid);

            stream = context.openFileOutput("__APPTIZER_CONVERSION__", Context.MODE_PRIVATE);
            property.store(stream, "ADMAGE Session Information");
        } catch (FileNotFoundException e) {
            AdmageLog.e("APPTIZER", "saveConversion failed. file '__APPTIZER_CONVERSION__' not found.");
        } catch (IOException e) {
            AdmageLog.e("APPTIZER", "saveConversion failed. " + e.getMessage());
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                // no handle.
            }
        }

        AdmageLog.d("APPTIZER", new MessageFormat("save: xuid={0} xroute={1}").format(
                new String[] {this.xuid, this.xroute}));
    }

    /**
     * xuid、xrouteをファイルから読み込む。
     */
    synchronized private void loadConversion() {

        // A missing file is the normal first-run case and is logged only at debug level. In that
        // case xuid and xroute keep their empty defaults.
        FileInputStream stream = null;
        try {
            Properties property = new Properties();
            stream = context.openFileInput("__APPTIZER_CONVERSION__");
            property.load(stream);
            xuid = property.getProperty("xuid", "");
            xroute = property.getProperty("xroute", "");
        } catch (FileNotFoundException e) {
            AdmageLog.d("APPTIZER", "loadConversion failed. file '__APPTIZER_CONVERSION__' not found.");
        } catch (IOException e) {
            AdmageLog.e("APPTIZER", "loadConversion failed. " + e.getMessage());
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                // no handle.
            }
        }

        // The three completion flags come only from whether marker files with these names exist
        // among the app's private files. Their content is never read, and nothing in this class
        // creates them.
        String[] files = context.fileList();
        List<String> list = Arrays.asList(files);
        webConversionCompleted = list.contains("__APPTIZER_WEB_CONVERSION_COMPLETED__");
        appConversionCompleted = list.contains("__APPTIZER_APP_CONVERSION_COMPLETED__");
        conversionPageOpened = list.contains("__APPTIZER_CONVERSION_PAGE_OPENED__");

        AdmageLog.d("APPTIZER", new MessageFormat("load: xuid={0} xroute={1} webConversionCompleted={2} appConversionCompleted={3} conversionPageOpened={4}")
                .format(new Object[] {this.xuid, this.xroute, new Boolean(webConversionCompleted), new Boolean(appConversionCompleted), new Boolean(conversionPageOpened)}));
    }

    /**
     * デバイスIDを取得する
     * @return デバイスID
     */
    synchronized private String getDeviceId() {
        // The first non-empty result is cached in deviceId, so later calls skip the file and
        // telephony lookups.
        if (deviceId != null && deviceId.length() > 0) {
          AdmageLog.d("APPTIZER", "deviceID: " + deviceId);
          return deviceId;
        }

        String tempDeviceId = "";
        String phoneDeviceId = "";
        Boolean isEmulator = false;

        String loadRandomId = loadRandomDeviceId();
        if (loadRandomId == null) {
            loadRandomId = "";
        }

        boolean accessPhoneState = false;
        // The telephony ID is read only when the manifest meta-data sets
        // APPTIZER_ACCESS_PHONE_STATE to true. A missing key or a NameNotFoundException leaves
        // accessPhoneState false.
        try {
            accessPhoneState = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getBoolean("APPTIZER_ACCESS_PHONE_STATE");
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("", "NameNotFoundException:" + e.getMessage());
        }
        Log.d("", "accessPhoneState:" + accessPhoneState);

        TelephonyManager manager = null;
        if (accessPhoneState) {
            manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (manager != null) {
            phoneDeviceId = manager.getDeviceId();
            // A null or "0" ID counts as absent. The value the log labels as an emulator ID is
            // also discarded, and it sets isEmulator.
            if (phoneDeviceId == null || phoneDeviceId.equals("0")) {
                AdmageLog.d("APPTIZER", "Device id is empty.");
                phoneDeviceId = "";
            } else if (phoneDeviceId.equals("000000000000000")) {
                AdmageLog.d("APPTIZER", "Device id is emulator.");
                phoneDeviceId = "";
                isEmulator = true;
            }
        }

        // A stored random ID wins in both branches. The telephony ID is used only when no random
        // ID is stored and the device is not flagged as an emulator. For example, on a first run
        // with phone access off there is neither a stored ID nor a phone ID, so a new UUID is made
        // and saved; the next run loads that UUID and marks it as random.
        if (isEmulator) {
            if (loadRandomId != null && loadRandomId.length() > 0) {
              tempDeviceId = loadRandomId;
              isDeviceIdRandom = true;
              AdmageLog.d("APPTIZER", "set load random deviceID: " + loadRandomId);
            }
        } else {
            if (loadRandomId != null && loadRandomId.length() > 0) {
              tempDeviceId = loadRandomId;
              isDeviceIdRandom = true;
              AdmageLog.d("APPTIZER", "set load random deviceID: " + loadRandomId);
            } else if (phoneDeviceId != null && phoneDeviceId.length() > 0) {
              tempDeviceId = phoneDeviceId;
            }
        }

        // A fresh UUID is persisted so that the same random ID survives restarts and is picked up
        // by loadRandomDeviceId next time.
        if (tempDeviceId == null || tempDeviceId.length() == 0) {
          tempDeviceId = UUID.randomUUID().toString();
          AdmageLog.d("APPTIZER", "create random deviceID: " + tempDeviceId);
          saveRandomDeviceId(tempDeviceId);
          isDeviceIdRandom = true;
        }
        deviceId = tempDeviceId;
        AdmageLog.d("APPTIZER", "deviceID: " + deviceId);

        return deviceId;
    }

    /**
     * デバイスIDを暗号化して、xuniqセットする
     */
    synchronized private void setXuniq() {
        // A random ID becomes xuniq unchanged, while a telephony ID is passed through
        // Encryptor.encrypt with the XUNIQ key. If that call throws, xuniq keeps its previous
        // value, which is empty when this runs from the constructor.
        String deviceId = getDeviceId();
        // xuniqセット
        if (isDeviceIdRandom){
          xuniq = deviceId;
        } else if (deviceId.length() <= 0) {
        	xuniq = "";
        } else {
            try {
                xuniq = Encryptor.encrypt(deviceId, Encryptor.Key.XUNIQ);
            } catch (GeneralSecurityException e) {
                AdmageLog.e("APPTIZER", "getDeviceId failed. " + e.getMessage());
            }
        }

        AdmageLog.d("APPTIZER", new MessageFormat("xuniq={0}").format(new String[] {xuniq}));
    }

    /**
     * ランダムDeviceIDをローカルストレージに保存する
     * @param randomDeviceId ランダムDeviceID
     */
    synchronized private void saveRandomDeviceId(String randomDeviceId) {
        // Empty IDs are never written, so the file only ever holds a usable value.
        if (randomDeviceId == null || randomDeviceId.length() <= 0) {
            return;
        }

        FileOutputStream stream = null;
        try {
            Properties property = new Properties();
            property.setProperty("random_device_id", randomDeviceId);

            stream = context.openFileOutput("__APPTIZER_RANDOM_DEVICE_ID__", Context.MODE_PRIVATE);
            property.store(stream, "ADMAGE Random Device ID");
        } catch (FileNotFoundException e) {
            AdmageLog.e("APPTIZER", "saveRandomDeviceId failed. file '__APPTIZER_RANDOM_DEVICE_ID__' not found.");
        } catch (IOException e) {
            AdmageLog.e("APPTIZER", "saveRandomDeviceId failed. " + e.getMessage());
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                // no handle.
            }
        }

        AdmageLog.d("APPTIZER", new MessageFormat("save: random_device_id={0}").format(
                new String[] {randomDeviceId}));
    }

    /**
     * ランダムDeviceIDをローカルストレージから読み込む
     * @return ランダムDeviceID
     */
    synchronized private String loadRandomDeviceId() {
        // Returns "" when the file is missing or unreadable, which getDeviceId treats as no stored
        // ID.
        String randomDeviceId = "";

        FileInputStream stream = null;
        try {
            Properties property = new Properties();
            stream = context.openFileInput("__APPTIZER_RANDOM_DEVICE_ID__");
            property.load(stream);
            randomDeviceId = property.getProperty("random_device_id", "");
        } catch (FileNotFoundException e) {
          AdmageLog.d("APPTIZER", "loadRandomDeviceId failed. file '__APPTIZER_RANDOM_DEVICE_ID__' not found.");
        } catch (IOException e) {
            AdmageLog.e("APPTIZER", "loadRandomDeviceId failed. " + e.getMessage());
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                // no handle.
            }
        }

        if (randomDeviceId == null) {
            randomDeviceId = "";
        }
        AdmageLog.d("APPTIZER", new MessageFormat("load: random_device_id={0}").format(
                new String[] {randomDeviceId}));

        return randomDeviceId;
    }

    /**
     * アプリケーション情報を読み込む。
     */
    synchronized private void loadApplicationInfo() {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            AdmageLog.e("APPTIZER", "PackageManager is null.");
            return;
        }

        ApplicationInfo applicationInfo = null;
        PackageInfo packageInfo =null;
        try {
            applicationInfo = packageManager
                    .getApplicationInfo(context.getPackageName(), 0);
            packageInfo = packageManager
            .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            AdmageLog.e("APPTIZER", "loadApplicationInfo faild. " + e.getMessage());
            return;
        }
        if (applicationInfo == null) {
            AdmageLog.e("APPTIZER", "ApplicationInfo is null.");
            return;
        }

        // check debuggable.
        if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
            AdmageLog.setDebugLogging(true);
            AdmageLog.setLogOutput(true);
        }

        versionName = packageInfo.versionName;

        // The second lookup asks for GET_META_DATA so that applicationInfo.metaData is filled in
        // for the getMetaData calls below.
        try {
            applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            packageInfo = packageManager
            .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            AdmageLog.e("APPTIZER", "loadApplicationInfo faild. " + e.getMessage());
            return;
        }
        if (applicationInfo == null) {
            AdmageLog.e("APPTIZER", "ApplicationInfo is null.");
            return;
        }

        versionName = packageInfo.versionName;

        // read APPTIZER_APP_ID, APPTIZER_APP_OPTIONS, APPTIZER_SERVER_URL.
        appId = getMetaData(applicationInfo, "APPTIZER_APP_ID");
        appOptions = getMetaData(applicationInfo, "APPTIZER_APP_OPTIONS");
        String encryptServerUrl = null;

        // The manifest holds the server URL in the form that Encryptor.decrypt accepts. If
        // decryption throws, serverUrl stays empty and validateApplicationInfo then rejects it.
        try {
            encryptServerUrl = getMetaData(applicationInfo, "APPTIZER_SERVER_URL");
            serverUrl = Encryptor.decrypt(encryptServerUrl);
        } catch (GeneralSecurityException e) {
            AdmageLog.e("APPTIZER", "loadApplicationInfo faild. APPTIZER_SERVER_URL = " + encryptServerUrl + ". " + e.getMessage());
        }

        installCv = getMetaData(applicationInfo, "APPTIZER_INSTALL_CV");
        testMode = getMetaData(applicationInfo, "APPTIZER_TEST_MODE");
        // Validation runs only after every field has been read, and its exception propagates out
        // of the constructor.
        validateApplicationInfo();

        MessageFormat format = new MessageFormat("appId={0} appOptions={1} serverUrl={2}");
        // IS_LOG_OUTPUT_URL decides whether the debug log shows the decrypted URL or the raw
        // manifest value.
        if (IS_LOG_OUTPUT_URL) {
            AdmageLog.d("APPTIZER", format.format(new String[] {appId, appOptions, serverUrl}));
        } else {
            AdmageLog.d("APPTIZER", format.format(new String[] {appId, appOptions, encryptServerUrl}));
        }
    }

    /**
     * アプリケーション情報をチェックする。
     * @throws IllegalStateException 必須情報が不十分な場合
     */
    private void validateApplicationInfo() {

        // The character class accepts ASCII letters, digits and the listed punctuation, and the
        // '*' lets an empty string match. It is applied only to appOptions.
        Pattern patternParameter = Pattern.compile("[0-9a-zA-Z-_\\.]*");

        // check appId.
        if (appId == null || appId.length() == 0) {
            throw new IllegalStateException("Invalid APPTIZER_APP_ID");
        }
        // appId must be 1 to 8 characters long and parse as a positive int. "00000042" passes, "0"
        // and "-5" fail the sign check, and "12a" fails parsing. Allowing at most eight digits
        // keeps the value inside int range.
        if (appId.length() > 8) {
            throw new IllegalStateException("Invalid APPTIZER_APP_ID");
        }
        try {
            int i = Integer.parseInt(appId);
            if (i <= 0) {
                throw new IllegalStateException("Invalid APPTIZER_APP_ID");
            }
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid APPTIZER_APP_ID");
        }

        // check appOptions.
        if (appOptions != null && appOptions.length() > 0) {
            if (appOptions.length() > 32) {
                throw new IllegalStateException("Invalid APPTIZER_APP_OPTIONS. Too long.");
            }
            Matcher matcher = patternParameter.matcher(appOptions);
            if (matcher == null || !matcher.matches()) {
                throw new IllegalStateException(
                        "Invalid APPTIZER_APP_OPTIONS. Contains invalid characters.");
            }
        }

        // check serverUrl.
        if (serverUrl == null || serverUrl.length() == 0) {
            throw new IllegalStateException("Invalid APPTIZER_SERVER_URL");
        }
        // A server URL longer than 1024 characters is rejected, as is an empty one.
        if (serverUrl != null && serverUrl.length() > 1024) {
            throw new IllegalStateException("Invalid APPTIZER_SERVER_URL");
        }

        // check installCv.
        if (installCv != null && installCv.length() > 0 && !installCv.equals("1")) {
            throw new IllegalStateException("Invalid APPTIZER_INSTALL_CV");
        }

        // check testMode.
        if (testMode != null && testMode.length() > 0 && !testMode.equals("1")) {
            throw new IllegalStateException("Invalid APPTIZER_TEST_MODE");
        }
    }

    /**
     * Missing keys give "" rather than null. Non-string meta-data, such as an Integer 123, comes
     * back as "123", which is how a numeric APPTIZER_APP_ID reaches validation as text.
     */
    static private String getMetaData(ApplicationInfo applicationInfo, String name) {
        Object object = applicationInfo.metaData.get(name);
        if (object == null) {
            return "";
        }
        return object.toString();
    }

    /**
     * Returns false when there is no active network; otherwise returns whatever NetworkInfo
     * reports for that network.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo(); // アクティブなネットワーク情報を取得
        if (info == null) {
            return false;
        }
        return info.isConnected(); // 接続されていたらtrueを返す
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Context getContext() {
        return context;
    }

    public String getXuid() {
        return xuid;
    }

    /**
     * Changes only the in-memory value; saveConversion is what persists it.
     */
    public void setXuid(String xuid){
    	this.xuid = xuid;
    }

    public String getXroute() {
        return xroute;
    }

    public String getXuniq() {
        return xuniq;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppOptions() {
        return appOptions;
    }

    public String getInstallCv() {
        return installCv;
    }

    /**
     * Returns the decrypted server URL that validateApplicationInfo has already checked for
     * length.
     */
    public String getSeverUrl() {
        return serverUrl;
    }

    public String getTestMode() {
        return testMode;
    }

    /**
     * Writes the static field, so the new value is seen through every BaseAdManager instance.
     */
    public void setRefferer(String refferer) {
        BaseAdManager.refferer = refferer;
    }

    public String getRefferer() {
        return refferer;
    }

    /**
     * Each call replaces xtid with a new random UUID. The constructor calls it once, so each
     * instance starts with its own value.
     */
    public void setXtid() {
        xtid = UUID.randomUUID().toString();
    }

    public String getXtid() {
        return xtid;
    }

    /**
     * Unboxes isDeviceIdRandom, which getDeviceId sets to true whenever the chosen ID is a stored
     * or newly made UUID.
     */
    public boolean getIsDeviceRandom(){
      return isDeviceIdRandom;
    }

    public boolean isWebConversionCompleted() {
        return webConversionCompleted;
    }

    public boolean isAppConversionCompleted() {
        return appConversionCompleted;
    }

    public boolean isConversionPageOpened() {
        return conversionPageOpened;
    }

    /**
     * Event kinds carrying the string codes "0", "1" and "2", exposed through getId.
     */
    enum XEvent {
    	INSTALL("0"),
    	START("1"),
    	OTHERS("2")
    	;

    	private String id;

    	XEvent(String id) {
    		this.id = id;
    	}

    	final String getId() {
    		return id;
    	}
    }
}
