/*
 * Each test boots the dialer through Device and drives it with the key taps, commands, clock
 * passes and refreshes that DialerTest provides. It then checks the activity stack, the dial
 * screen's texts read by reflection, stored preferences, static settings and audio state. Tests
 * that connect a call end it with KEY_END, so the audio thread does not outlive them.
 */
package com.RenmeVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** One test for each job of the dialer. */
public class JobsTest extends DialerTest {

	/**
	 * The application's AudioManager, the same service AudioPlayer uses, so the mode and the
	 * speaker and SCO routing can be checked.
	 */
	private static final AudioManager AUDIO = (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

	@Test
	public void FirstStartOpensTheOperatorCodeForm() {
		Boot();
		// With no stored settings, the first screen is the operator-code dialog.
		assertEquals("Enter operator code", shadowOf((AlertDialog)iDevice.TopDialog()).getTitle());
	}

	@Test
	public void StoredSettingsShowTheSplashThenTheEngineTexts() throws Exception {
		File balance = File.createTempFile("balance", ".txt");
		Files.write(balance.toPath(), "12.50 USD\n".getBytes());
		// ACCOUNT's empty last line is replaced by a file URI, so the balance text is read from
		// the temporary file.
		Prefs("mTelDialer").edit().putString("dialer_settings", ACCOUNT.replace("5060\n\n", "5060\n" + balance.toURI() + "\n")).commit();
		Boot();
		assertTrue(iDevice.Top() instanceof SplashActivity);
		Pass(2000);
		assertSame(iApp, iDevice.Top());
		Refresh();
		Refresh();
		assertEquals("RenmeVex Voice", Screen("iBrandNameStr"));
		assertEquals("Registered", Screen("iStateStr"));
		assertEquals("alice@localhost:5060", Screen("iStatusStr"));
		assertEquals("12.50 USD", Screen("iBalanceStr"));
		assertEquals("5550100", Screen("iFooterStr"));

		// a new activity ends the old one's redraw thread
		long threads = RedrawThreads();
		iDevice.Rotate();
		// Real time is given for the old activity's thread to end before the threads are counted
		// again.
		Thread.sleep(700);
		assertEquals(threads, RedrawThreads());
	}

	/**
	 * A redraw thread is any live thread whose stack has a RenmeVex.run frame.
	 */
	private static long RedrawThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
				frame.getClassName().equals(RenmeVex.class.getName()) && frame.getMethodName().equals("run"))).count();
	}

	@Test
	public void OperatorCodeFormReconnectsAndTheAnswerOpensAndSavesSettings() throws Exception {
		Boot();
		// Only the digits of "12a3" are kept, giving 123.
		iDevice.Command("type edtOperatorForm 12a3");
		iDevice.Command("press Save");
		assertEquals(123, RenmeVex.iOperatorCode);
		Refresh();
		assertTrue(iDevice.Top() instanceof SettingsActivity);
		// One line per field in the order operator code, user, password, phone, server, port,
		// balance URL; empty fields stay as blank lines and the port defaults to 5060.
		assertEquals("123\n\n\n\n\n5060\n\n", Prefs("mTelDialer").getString("dialer_settings", ""));
	}

	@Test
	public void SettingsFormSavesReconnectsAndIsReadAtTheNextStart() throws Exception {
		// Only an operator code is stored, so after the splash the settings form opens.
		Prefs("mTelDialer").edit().putString("dialer_settings", "55\n").commit();
		Boot();
		Pass(2000);
		Refresh();
		assertTrue(iDevice.Top() instanceof SettingsActivity);
		String[] fields = {"edtOperatorCode 77", "edtUsername bob", "edtPassword pw", "edtPhoneNo 5551234",
				"edtServerIP localhost", "edtPort 5070", "edtBalanceUrl file:/nowhere", "edtVoiceConfiguration 2"};
		for (String field : fields) iDevice.Command("type " + field);
		iDevice.Command("press Save");
		assertSame(iApp, iDevice.Top());
		Refresh();
		assertEquals("Registered", Screen("iStateStr"));
		assertEquals("bob@localhost:5070", Screen("iStatusStr"));

		// Clearing the statics before the next boot proves the values come back from the stored
		// preferences.
		RenmeVex.iSipUsername = "";
		GlobalConfiguration.voice_configuration = AudioManager.MODE_IN_COMMUNICATION;
		iDevice.Boot();
		assertEquals(77, RenmeVex.iOperatorCode);
		assertEquals(Arrays.asList("bob", "pw", "5551234", "localhost", "5070", "file:/nowhere"), Arrays.asList(RenmeVex.iSipUsername,
				RenmeVex.iSipPassword, RenmeVex.iSipPhoneNo, RenmeVex.iSipIP, RenmeVex.iSipPort, RenmeVex.iSipBalanceUrl));
		assertEquals(2, GlobalConfiguration.voice_configuration);
	}

	@Test
	public void DialPadInsertsAtTheCursorAndDeletes() {
		Registered();
		Dial("123");
		TapNumber(0);
		Dial("4");
		assertEquals("4123", iView.iPhoneNoStr);
		Key(KEY_DELETE);
		assertEquals("123", iView.iPhoneNoStr);

		// a tap on the second digit, measured at the number's size of this screen
		Dial("4567890");
		iDevice.Draw();
		Paint number = new Paint();
		number.setTextSize(30);
		float width = number.measureText(iView.iPhoneNoStr);
		// width × 1.5 / 10 is the middle of the second of ten digits in "4567890123", so the
		// cursor lands after the first digit and 9 goes there.
		TapNumber((int)(iView.getWidth() / 2 - width / 2 + width * 1.5f / 10));
		Dial("9");
		assertEquals("49567890123", iView.iPhoneNoStr);
	}

	@Test
	public void DialKeyCallsAndLogsTheNumberThenConnects() throws Exception {
		Registered();
		Dial("5551");
		Key(KEY_DIAL);
		// A dial log entry is the number, a newline, then a second line.
		assertTrue(iApp.iDialLogStr[0].trim().startsWith("5551\n"));
		Refresh();
		assertEquals(RenmeVex.RUNNING_STATE_RINGING, iApp.GetRunningState());
		assertEquals("Calling", Screen("iStateStr"));
		Pass(1000);
		Refresh();
		// Once the main looper's clock has moved on by 1000 ms, the state number is 5 and the
		// state text reads Connected.
		assertEquals(5, iApp.GetRunningState());
		assertEquals("Connected", Screen("iStateStr"));
		Key(KEY_END);
	}

	@Test
	public void EmptyNumberOpensTheDialLog() {
		Registered();
		Key(KEY_DIAL);
		assertTrue(iDevice.Top() instanceof CallLogActivity);
		assertEquals("Dial log", iDevice.Top().getTitle());
	}

	@Test
	public void InCallTogglesSendsDTMFAndEndsWithALoggedLength() throws Exception {
		Registered();
		Connect("77");
		Key(KEY_SPEAKER);
		Key(KEY_BLUETOOTH);
		// Each toggle is checked both in the app's flag and in the AudioManager.
		assertTrue(iApp.IsLoudSpeaker() && AUDIO.isSpeakerphoneOn());
		assertTrue(iApp.IsBluetoothSpeaker() && AUDIO.isBluetoothScoOn());
		Dial("5");
		Refresh();
		// In a call a digit is sent as DTMF and shows under the number in the status text, not in
		// the dial field.
		assertEquals("77\n5", Screen("iStatusStr"));
		Pass(3000);
		Key(KEY_END);
		Refresh();
		assertEquals(0, iApp.GetRunningState());
		// With no contact name, the entry starts with a space before the number; 3000 ms of clock
		// are logged as 00 M:03 S.
		assertTrue(iApp.iCallLogStr[0], iApp.iCallLogStr[0].startsWith(" 77\n") && iApp.iCallLogStr[0].endsWith(" 00 M:03 S"));

		Key(KEY_DIAL);
		Refresh();
		// Back closes whatever the dial key opened, and no new call starts.
		iDevice.Key(KeyEvent.KEYCODE_BACK);
		Refresh();
		assertEquals("Call ended", Screen("iStateStr"));
		assertEquals(0, iApp.GetRunningState());
	}

	@Test
	public void LogsFromTheMenuPutTheEntryInTheDialField() throws Exception {
		// Each log entry is two lines: name and number, then the time, plus the length for calls.
		Prefs("mTelDialer").edit().putString("call_log", "Ann 555\n01 Jan 10:00 AM 00 M:05 S\n")
				.putString("dial_log", "777\n02 Jan 11:00 AM\n").commit();
		Registered();
		iDevice.Command("menu Call Logs");
		assertEquals("Call Logs", iDevice.Top().getTitle());
		iDevice.Command("row 0");
		assertEquals("555", iView.iPhoneNoStr);
		// The text before the number is kept as the contact name.
		assertEquals("Ann", iApp.iContactNameCache);
		iDevice.Command("menu Dial log");
		iDevice.Command("row 0");
		assertSame(iApp, iDevice.Top());
		assertEquals("777", iView.iPhoneNoStr);
	}

	@Test
	public void ContactsKeyAndSMSMenuFillTheDialFieldFromAPickedContact() throws Exception {
		Registered();
		Key(KEY_CONTACTS);
		// Only the digits of the picked number are kept: "+1 (555) 010" becomes 1555010.
		iDevice.Command("contact Ann Lee +1 (555) 010");
		assertEquals("1555010", iView.iPhoneNoStr);
		assertEquals("Ann Lee", iApp.iContactNameCache);
		iDevice.Command("menu SMS");
		iDevice.Command("contact Bob 42");
		assertEquals("42", iView.iPhoneNoStr);
	}

	@Test
	public void IVRCallsTheOperatorsNumberAndReconnectSendsTheSettings() throws Exception {
		Registered();
		iDevice.Command("menu IVR");
		Refresh();
		assertEquals("Calling", Screen("iStateStr"));
		// The IVR menu item dials 1800.
		assertEquals("1800", Screen("iStatusStr"));
		Key(KEY_END);
		// With the server address emptied, Reconnect leaves the state at Not registered.
		RenmeVex.iSipIP = "";
		iDevice.Command("menu Reconnect");
		Refresh();
		assertEquals("Not registered", Screen("iStateStr"));
	}

	@Test
	public void CallAudioRunsFromMicrophoneThroughTheEngineToTheSpeaker() throws Exception {
		// The stored voice setting is read at start, so AudioPlayer sets MODE_IN_CALL in the call.
		Prefs("mTelDialervoice").edit().putInt("voice_settings", AudioManager.MODE_IN_CALL).commit();
		// Replaces Device's silent microphone with one that gives 20 ms frames of the byte 7.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ex) {
					return 0;
				}
				Arrays.fill(data, offset, offset + size, (byte)7);
				return size;
			}
		});
		AtomicInteger played = new AtomicInteger(), other = new AtomicInteger();
		// Bytes that equal 7 came from the microphone; any other byte is counted apart.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			for (byte b : data) (b == 7 ? played : other).incrementAndGet();
		});
		Registered();
		Connect("88");
		assertEquals(AudioManager.MODE_IN_CALL, AUDIO.getMode());
		// Waits up to 100 × 20 ms = 2 s of real time for 640 bytes, two frames, to reach the
		// speaker.
		for (int i = 0; i < 100 && played.get() < 640; i++) Thread.sleep(20);
		assertTrue(played.get() >= 640);
		Key(KEY_END);
		Refresh();
		assertEquals(AudioManager.MODE_NORMAL, AUDIO.getMode());
		int stopped = played.get();
		// If the loop stopped when the call ended, no byte arrives during this 100 ms.
		Thread.sleep(100);
		assertEquals(stopped, played.get());
		assertEquals(0, other.get());
	}

	@Test
	public void SMSUrlKeepsTheEnginesAddress() {
		Boot();
		// The built URL is also kept in the static field.
		assertEquals("http://localhost:8080/sms", RenmeVex.SMSUrl());
		assertEquals("http://localhost:8080/sms", RenmeVex.SMSUrl);
	}
}
