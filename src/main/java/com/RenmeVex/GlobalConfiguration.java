package com.RenmeVex;

import android.media.AudioManager;

/**
 * Settings shared by the dialer's classes.
 */
public class GlobalConfiguration {
	public static boolean isPlutinumUser = false;
	public static boolean isBaseUser = false;
	public static long operatorCode = 0;
	public static long baseOperatorCode = 0;
	// the AudioManager mode that AudioPlayer sets in a call
	public static int voice_configuration = AudioManager.MODE_IN_COMMUNICATION;
	// 1 while the state is "Connected": keypad digits are then sent as DTMF
	public static int DTMFEnable = 0;
}
