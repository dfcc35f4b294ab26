/*
 * Checks the rules that the dialer's jobs rest on. These are settings parsing, the operator-code
 * form, the engine's event codes passed to SetScreenTexts, cursor editing and the 20-digit limit,
 * the two-line log format and its call lengths, and the choice of contact row. Each test boots
 * through DialerTest, so every one starts from reset statics.
 */
package com.RenmeVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.RenmeVex.stubs.Device;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules that the dialer's jobs rest on. */
public class RulesTest extends DialerTest {

	@Test
	public void LoadSettingsKeepsDigitsReadsTheVoiceLineAndPlatinumCode() {
		Prefs("mTelDialer").edit().putString("dialer_settings", "12a3\nu\np\n555\nhost\n 50x60\n\n2").commit();
		Boot();
		assertEquals(123, RenmeVex.iOperatorCode);
		assertEquals("5060", RenmeVex.iSipPort);
		assertEquals(2, GlobalConfiguration.voice_configuration);

		// With the platinum flag set, the next start uses GlobalConfiguration.operatorCode instead
		// of the stored code.
		GlobalConfiguration.isPlutinumUser = true;
		GlobalConfiguration.operatorCode = 99;
		iDevice.Boot();
		assertEquals(99, RenmeVex.iOperatorCode);
	}

	@Test
	public void OperatorFormIgnoresEmptyInputAndPutsTheBaseCodeFirst() throws Exception {
		Boot();
		// An empty Save keeps the unset value -1 and closes the dialog.
		iDevice.Command("press Save");
		assertEquals(-1, RenmeVex.iOperatorCode);
		assertNull(iDevice.TopDialog());

		GlobalConfiguration.isBaseUser = true;
		GlobalConfiguration.baseOperatorCode = 7;
		iDevice.Command("menu Settings");
		iDevice.Command("type edtOperatorForm 12");
		iDevice.Command("press Save");
		// The base code 7 is put in front of the typed 12, giving 712.
		assertEquals(712, RenmeVex.iOperatorCode);
	}

	@Test
	public void ScreenTextsCarryTheEnginesEvents() {
		Registered();
		// The low byte is the event kind 1; the bits from 8 up carry the operator code type.
		iView.SetScreenTexts(String.valueOf(1 | (MainView.OPERATOR_CODE_TYPE_TEST << 8)));
		assertEquals(MainView.OPERATOR_CODE_TYPE_TEST, MainView.iOperatorCodeType);

		Prefs("mTelDialer").edit().clear().commit();
		// Flag 0x10 with kind 1 writes the account back to the preferences just cleared.
		iView.SetScreenTexts(String.valueOf(1 | 0x10));
		assertEquals(ACCOUNT, Prefs("mTelDialer").getString("dialer_settings", ""));

		// Flag 0x20 with kind 1 opens the settings form.
		iView.SetScreenTexts(String.valueOf(1 | 0x20));
		iDevice.Settle();
		assertTrue(iDevice.Top() instanceof SettingsActivity);

		RenmeVex.iCallLogCurrent = "Ann 555\n01 Jan";
		// Kind 2 with 65 in the upper bits logs a 65 s call, 1 minute 5 seconds, on the current
		// entry.
		iView.SetScreenTexts(String.valueOf(2 | (65 << 8)));
		assertEquals("Ann 555\n01 Jan 01 M:05 S", iApp.iCallLogStr[0]);

		// The newline-separated texts carry the state number second: 5 turns DTMF on and 2 turns
		// it off.
		iView.SetScreenTexts("\n5\nbrand\nconnected");
		assertEquals(1, GlobalConfiguration.DTMFEnable);
		iView.SetScreenTexts("\n2\nbrand\nCalling");
		assertEquals(0, GlobalConfiguration.DTMFEnable);
	}

	@Test
	public void DialPadEditsAtTheCursorUpToTwentyDigits() {
		Registered();
		Dial("1234");
		// A tap at the middle of four digits puts the cursor after the second one, so 9 gives
		// 12934.
		TapNumber(iView.getWidth() / 2);
		Dial("9");
		assertEquals("12934", iView.iPhoneNoStr);
		Key(KEY_DELETE);
		Key(KEY_DELETE);
		// Each delete removes the digit before the cursor: first the 9, then the 2. At position 0
		// a delete changes nothing.
		assertEquals("134", iView.iPhoneNoStr);
		TapNumber(0);
		Key(KEY_DELETE);
		assertEquals("134", iView.iPhoneNoStr);

		Dial("00000000000000000000");
		// Twenty more zeros fill the field only up to 20 characters, and the star key is refused
		// too.
		assertEquals(20, iView.iPhoneNoStr.length());
		Key(KEY_STAR);
		assertEquals(20, iView.iPhoneNoStr.length());

		int width = iView.getWidth(), height = iView.getHeight();
		// x is the middle of the third column and y the middle of the lowest of nine rows, the
		// delete key; holding it 2000 ms clears the whole field.
		iDevice.Touch(width * 5 / 6, height - height / 9 / 2, 2000);
		assertEquals("", iView.iPhoneNoStr);
	}

	@Test
	public void LogsKeepTwoLineEntriesLengthsAndNumbers() {
		Prefs("mTelDialer").edit().putString("call_log", "A 5\n01 Jan\nB 6\n02 Jan\n").commit();
		Registered();
		assertEquals("A 5\n01 Jan", iApp.iCallLogStr[0]);
		assertEquals("B 6\n02 Jan", iApp.iCallLogStr[1]);

		RenmeVex.iCallLogCurrent = "Ann Lee 555\n03 Jan";
		// A zero length adds no entry.
		iApp.AddCallLog(0);
		assertEquals("A 5\n01 Jan", iApp.iCallLogStr[0]);
		// 3725 s is 1 hour, 2 minutes and 5 seconds, appended to the current entry and saved first
		// in the stored log.
		iApp.AddCallLog(3725);
		assertEquals("Ann Lee 555\n03 Jan 1 H:02 M:05 S", iApp.iCallLogStr[0]);
		assertTrue(Prefs("mTelDialer").getString("call_log", "").startsWith("Ann Lee 555\n03 Jan 1 H:02 M:05 S\nA 5\n01 Jan\n"));

		iApp.CallFromLog(iApp.iCallLogStr[0]);
		assertEquals("555", iView.iPhoneNoStr);
		assertEquals("Ann Lee", iApp.iContactNameCache);
		// An entry without a second line leaves the field as it was.
		iApp.CallFromLog("Bob 42");
		assertEquals("555", iView.iPhoneNoStr);
	}

	/** A contact whose first phone row has no digit. */
	public static class NoDigitFirst extends Device.Contacts {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
			cursor.addRow(new String[] {"ext.", "Front desk"});
			cursor.addRow(new String[] {"(020) 7946", "Office"});
			cursor.addRow(new String[] {"999", "Other"});
			return cursor;
		}
	}

	@Test
	public void ContactPickTakesTheFirstRowWithADigit() throws Exception {
		Registered();
		Robolectric.setupContentProvider(NoDigitFirst.class, ContactsContract.AUTHORITY);
		Key(KEY_CONTACTS);
		iDevice.Command("contact Office 1");
		// "ext." has no digit and is passed over, so the Office row gives 0207946 and its name.
		assertEquals("0207946", iView.iPhoneNoStr);
		assertEquals("Office", iApp.iContactNameCache);
	}
}
