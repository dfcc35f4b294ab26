package com.RenmeVex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;

import com.RenmeVex.stubs.Device;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Runs the dialer as the start does, each test as a new process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DialerTest {

	protected static final int KEY_STAR = 9, KEY_CONTACTS = 12, KEY_DIAL = 13, KEY_DELETE = 14;
	// in a call the lower row holds speaker, end call and bluetooth
	protected static final int KEY_SPEAKER = 12, KEY_END = 13, KEY_BLUETOOTH = 14;
	protected static final String ACCOUNT = "123\nalice\nsecret\n5550100\nlocalhost\n5060\n\n";

	protected Device iDevice;
	protected RenmeVex iApp;
	protected MainView iView;

	@Before
	public void NewProcess() throws Exception {
		GlobalConfiguration.isPlutinumUser = GlobalConfiguration.isBaseUser = false;
		GlobalConfiguration.operatorCode = GlobalConfiguration.baseOperatorCode = 0;
		GlobalConfiguration.voice_configuration = AudioManager.MODE_IN_COMMUNICATION;
		GlobalConfiguration.DTMFEnable = 0;
		MainView.iOperatorCodeType = MainView.OPERATOR_CODE_TYPE_NOT_CHECKED;
		Field firstTime = MainView.class.getDeclaredField("isFirstTime");
		firstTime.setAccessible(true);
		firstTime.set(null, true);
		iDevice = new Device();
	}

	protected static SharedPreferences Prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	protected RenmeVex Boot() {
		iApp = iDevice.Boot();
		iView = iApp.findViewById(R.id.main_view);
		return iApp;
	}

	/** Starts with an account stored, past the splash, registered with the engine. */
	protected void Registered() {
		Prefs("mTelDialer").edit().putString("dialer_settings", ACCOUNT).commit();
		Boot();
		Pass(2000);
		Refresh();
	}

	/** Lets the main looper's clock pass, without real time. */
	protected void Pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		iDevice.Settle();
	}

	/** The screen is drawn, then refreshed from the engine as the redraw thread asks. */
	protected void Refresh() {
		iDevice.Draw();
		iView.RedrawRequestFromThread();
		iDevice.Settle();
	}

	protected void Key(int key) {
		int width = iView.getWidth(), height = iView.getHeight(), keyHeight = height / 9, keyWidth = width / 3;
		iDevice.Touch(keyWidth * (key % 3) + keyWidth / 2, height - keyHeight * 5 + keyHeight * (key / 3) + keyHeight / 2, 0);
		iDevice.Settle();
	}

	protected void Dial(String digits) {
		for (char digit : digits.toCharArray())
			Key(digit == '0' ? 10 : digit - '1');
	}

	/** A tap on the number field at x. */
	protected void TapNumber(int x) {
		iDevice.Touch(x, 50 * iView.getHeight() / 200 + 63, 0);
	}

	/** A text that the dial screen shows. */
	protected String Screen(String field) throws Exception {
		Field text = MainView.class.getDeclaredField(field);
		text.setAccessible(true);
		return (String)text.get(iView);
	}

	protected void Connect(String number) {
		Dial(number);
		Key(KEY_DIAL);
		Refresh();
		Pass(1000);
		Refresh();
	}
}
