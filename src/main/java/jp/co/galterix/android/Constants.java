/*
 * Shared constants for the SDK: a log tag, metadata key names, version numbers, server path
 * templates with numbered placeholders, query parameter and cookie names, stored file names, view
 * ids and a logging switch. Nothing here holds state, so any class can read these names directly
 * or by implementing the interface.
 */
package jp.co.galterix.android;

public interface Constants {
	public static final String LOG_TAG = "APPTIZER";

	/**
	 * Key names for configuration entries, each carrying the same APPTIZER_ prefix; the values
	 * themselves are read elsewhere.
	 */
	public static final String META_APP_ID = "APPTIZER_APP_ID";
	public static final String META_SERVER_URL = "APPTIZER_SERVER_URL";
	public static final String META_TEST_MODE = "APPTIZER_TEST_MODE";
	public static final String META_INSTALL_CV = "APPTIZER_INSTALL_CV";
	public static final String META_APP_OPTIONS = "APPTIZER_APP_OPTIONS";

	/**
	 * The string form must agree with the major and minor numbers below and with the version text
	 * fixed inside SDK_USER_AGENT, so changing one alone leaves them out of step.
	 */
	public static final String SDK_VERSION_STRING = "v1.0";
	public static final int SDK_VERSION_MAJOR = 1;
	public static final int SDK_VERSION_MINOR = 0;

	/**
	 * Path templates relative to a server URL; placeholders {0}, {1} and onward are filled by
	 * position, so adding or reordering query parameters changes which argument lands where.
	 */
	public static final String URL_DELIVER = "/p/txt?_app={0}";
	public static final String URL_CONVERSION = "/p/cv?_app={0}&_xuid={1}&_xuniq={2}&_xevent={3}";
	/**
	 * Same path as URL_CONVERSION but without the fourth placeholder.
	 */
	public static final String URL_LTV_CONVERSION = "/p/cv?_app={0}&_xuid={1}&_xuniq={2}";
	public static final String URL_TRACKING = 
			"/p/track?_app={0}&_xtid={1}&_xuniq={2}&_xtrack={3}&_pre_xtrack={4}&_tevent={5}";
	public static final String URL_OPEN_BROWSER = "/p/ls?_app={0}&_xuid={1}&_xuniq={2}";
	/**
	 * Shares the /p/cv path with a fixed _out=1, and here {1} fills _xuniq rather than _xuid.
	 */
	public static final String URL_UNINSTALL = "/p/cv?_app={0}&_out=1&_xuniq={1}";

	public static final String URL_PARAM_APP_OPTIONS = "appinfo";
	
	public static final String URL_PARAM_TEST_MODE = "_sdktest";
	public static final String URL_PARAM_IS_DEVICE_ID_RANDOM = "_isrand";	
	
	public static final String URL_PARAM_XTID = "_xtid";
	public static final String URL_PARAM_ARTICLE = "_article";
	public static final String URL_PARAM_BUID = "_buid";

	public static final String URL_PARAM_OUT = "_out";

	public static final String URL_PARAM_SKU = "_sku";
	public static final String URL_PARAM_PRICE = "_price";
	public static final String URL_PARAM_CV_POINT = "_cvpoint";

	public static final String COOKIE_APP = "_app";
	public static final String COOKIE_APP_XUID = "_app_xuid";
	public static final String COOKIE_XUNIQ = "_xuniq";
	public static final String COOKIE_SDK = "_sdk";
	public static final String COOKIE_APP_INNER = "_app_inner";
	public static final String COOKIE_XTID = "_xtid";
	
	/**
	 * Groups four key names; "_xuid" is a literal because no constant above holds it alone.
	 */
	public static final String[] SINGLE_KEY_ARRAY = {
		COOKIE_APP, "_xuid", URL_PARAM_XTID, COOKIE_XUNIQ};

	public static final String SDK_USER_AGENT = 
			"APPTIZERSMPHSDK/Android/v1.0/APPTIZER/{0}/{1}/{2}/{3}";

	/**
	 * Names of files the SDK stores its records under.
	 */
	public static final String FILE_CONVERSION = "__APPTIZER_CONVERSION__";
	public static final String FILE_CONVERSION_PAGE_OPENED = "__APPTIZER_CONVERSION_PAGE_OPENED__";
	public static final String FILE_TRACKING_XTID = "__APPTIZER_TRACKING_XTID__";

	public static final String FILE_RANDOM_DEVICE_ID = "__APPTIZER_RANDOM_DEVICE_ID__";
	
	public static final String FILE_APP_CONVERSION_COMPLETED = "__APPTIZER_APP_CONVERSION_COMPLETED__";
	public static final String FILE_WEB_CONVERSION_COMPLETED = "__APPTIZER_WEB_CONVERSION_COMPLETED__";

	/**
	 * Ids 1 to 6, kept distinct from each other.
	 */
	public static final int ID_BACKGROUND = 0x00001;
	public static final int ID_ICON = 0x00002;
	public static final int ID_TITLE = 0x00003;
	public static final int ID_DESCRIPTION = 0x00004;
	public static final int ID_ARROW = 0x00005;
	public static final int ID_BANNER = 0x00006;

	/**
	 * Declared as boxed Boolean, so it is not a compile-time constant.
	 */
	public static final Boolean IS_LOG_OUTPUT_URL = false;
}
