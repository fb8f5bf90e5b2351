package com.alrorex.helper;

import android.graphics.Typeface;

/**
 * Settings and the signed-in player's state, shared by every screen. Util.initSettings fills most
 * of them from the key_value_pairs table; SocketHandler fills the server's values.
 */
public class Config {
	public static final int DATABASE_VERSION = 1;
	public static final boolean PRINT_LOG = false;
	public static final String EMOJI_NULL_MESSAGE = "EMOJI:-";

	public static String APP = "", DEVICE_ID = "", PLAYER_ID = "";
	public static int VERSION_CODE = 72;
	public static String NODE_URL = "";
	public static String TOKEN = "", USER_NAME = "", USER_COUNTRY = "";
	public static int USER_ID = 0, PHOTO_ID = 0, VERIFIED = 0;
	public static int STATUS = 0;
	public static boolean IS_PURCHASED = false, SHOW_AD = true;
	public static int PLAY_SOUND = 1, EXPERTISE_LEVEL = 1, MOVING_METHOD = 0;
	// seconds that auto-match waits for a real opponent before FakePlayer takes the seat
	public static int MIN_WAIT_TIME = 10, MAX_WAIT_TIME = 20;
	public static Typeface TYPEFACE = Typeface.DEFAULT;
}
