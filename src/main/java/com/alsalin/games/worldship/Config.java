/*
 * Holds string constants shared by the game's Java code: an action name, category names,
 * third-party app identifiers and keys, and Google Play product SKUs. All are static final
 * Strings, so they are compile-time constants and are inlined where used, such as
 * GooglePlayHelper's itemids array.
 */
package com.alsalin.games.worldship;

public class Config {
	public final static String action_loadgame = "load_game";

	public static final String category_exit = "EXIT";
	public static final String category_login = "LOGIN";
	public static final String category_main = "MAIN";


	public final static String appid_mobileapp = "YOUR_MOBILEAPP_APP_ID";
	public final static String appid_facebook = "YOUR_FACEBOOK_APP_ID";
	public final static String advertiserid_mobileapp = "YOUR_MOBILEAPP_ADVERTISER_ID";
	public final static String conversionkey_mobileapp = "YOUR_MOBILEAPP_CONVERSION_KEY";

	public final static String appkey_google = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

	public final static String notifyurl = "";


   	/**
   	 * Product ids sent to Google Play; GooglePlayHelper lists these seven in itemids, with SKU_MIN
   	 * first and SKU_MAX last.
   	 */
   	public final static String SKU_IT1 = "navy_599_usd";
	public final static String SKU_IT2 = "navy_1599_usd";
	public final static String SKU_IT3 = "navy_3099_usd";
	public final static String SKU_IT4 = "navy_4999_usd";
	public final static String SKU_IT5 = "navy_9999_usd";
	public final static String SKU_MIN = "navy_99_usd";
	public final static String SKU_MAX = "navy_499_usd";
}
