/*
 * Keeps call state under the instance lock. ReConnectJNI splits the settings on newlines into
 * seven fields and counts as registered only when the digits of field 0 form a positive code and
 * fields 1, 2 and 4 are non-empty. A call started by CallJNI turns connected only when
 * GetCurrentViewStrJNI is polled at least one second later. Each such poll joins eight fields with
 * newlines, first taking at most one queued event, such as 2 | seconds << 8 from EndCallJNI.
 * OnRecordJNI keeps the newest 16000 recorded bytes, which GetPlayBufferJNI hands back oldest
 * first.
 */
package com.RenmeVex.stubs;

import android.os.SystemClock;

import com.RenmeVex.MainView;
import com.RenmeVex.RenmeVex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.Properties;

/**
 * Stands in for the dialer's native engine (the libraries g729 and DialerAgent: SIP, RTP, G.729
 * and the operator's server), which is not rebuilt here. Registered in robolectric.properties, it
 * takes the natives that RenmeVex declares: a registration from the settings, a call that the far
 * end answers after one second and that echoes the microphone back, and the screen texts.
 */
@Implements(RenmeVex.class)
public class EngineShadow extends ShadowActivity {

	private static final int RUN_IDLE = 0;
	private static final int RUN_CALLING = RenmeVex.RUNNING_STATE_RINGING;
	private static final int RUN_CONNECTED = RenmeVex.RUNNING_STATE_AUDIO | RenmeVex.RUNNING_STATE_AUDIO_SETTINGS;
	// one second of 16-bit audio at 8000 Hz
	private static final int ECHO_BYTES = 16000;

	private String[] iSettings;
	private boolean iRegistered;
	private String iState, iStatus, iBalance, iDuration, iNumber, iDTMF;
	private int iRunState;
	private long iAnswerAt, iConnectedAt;
	private final ArrayDeque<Integer> iEvents = new ArrayDeque<Integer>();
	private final byte[] iEcho = new byte[ECHO_BYTES];
	private int iEchoLength;

	@Implementation
	protected synchronized int InitDialerJNI() {
		iSettings = new String[] {"", "", "", "", "", "", ""};
		iRegistered = false;
		iState = iStatus = iBalance = iDuration = iNumber = iDTMF = "";
		iRunState = RUN_IDLE;
		iEvents.clear();
		iEchoLength = 0;
		return 0;
	}

	@Implementation
	protected synchronized void ReConnectJNI(byte[] str, int strsize) {
		String[] lines = new String(str, 0, Math.min(strsize, str.length)).split("\n", -1);
		for (int i = 0; i < iSettings.length; i++)
			iSettings[i] = i < lines.length ? lines[i].trim() : "";
		long code = 0;
		for (char c : iSettings[0].toCharArray())
			if (c >= '0' && c <= '9') code = code * 10 + c - '0';
		boolean account = iSettings[1].length() > 0 && iSettings[2].length() > 0;
		iRegistered = code > 0 && account && iSettings[4].length() > 0;
		if (code > 0) {
			// operator configuration: save the settings, and ask for them while the account is missing
			iEvents.add(1 | (MainView.OPERATOR_CODE_TYPE_NORMAL << 8) | 0x10 | (account ? 0 : 0x20));
			iState = iRegistered ? "Registered" : "Not registered";
		} else {
			iState = "Enter operator code";
		}
		iStatus = iRegistered ? iSettings[1] + "@" + iSettings[4] + ":" + iSettings[5] : "";
		iBalance = iSettings[6].length() > 0 ? FetchBalance(iSettings[6]) : "";
		System.out.println("engine: reconnect operator " + code + " user " + iSettings[1] + " server "
				+ iSettings[4] + ":" + iSettings[5] + ": " + iState);
	}

	private static String FetchBalance(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
				String line = in.readLine();
				return line == null ? "" : line.trim();
			}
		} catch (IOException | IllegalArgumentException ex) {
			return "";
		}
	}

	@Implementation
	protected synchronized String GetCurrentViewStrJNI() {
		long now = SystemClock.uptimeMillis();
		if (iRunState == RUN_CALLING && now >= iAnswerAt) {
			iRunState = RUN_CONNECTED;
			iState = "Connected";
			iConnectedAt = iAnswerAt;
		}
		if (iRunState == RUN_CONNECTED) iDuration = Clock(now - iConnectedAt);
		String status = iRunState == RUN_IDLE ? iStatus : iNumber + (iDTMF.length() > 0 ? "\\n" + iDTMF : "");
		Integer event = iEvents.poll();
		return (event == null ? "" : String.valueOf(event)) + "\n" + iRunState + "\n" + Operator("brand") + "\n"
				+ iState + "\n" + status + "\n" + iBalance + "\n" + iDuration + "\n" + iSettings[3];
	}

	private static String Clock(long millis) {
		long seconds = millis / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	@Implementation
	protected synchronized void CallJNI(String pstr) {
		if (!iRegistered) {
			iState = "Not registered";
			iStatus = "Call failed";
			System.out.println("engine: call " + pstr + " refused: not registered");
			return;
		}
		iRunState = RUN_CALLING;
		iState = "Calling";
		iNumber = pstr;
		iDTMF = "";
		iDuration = "";
		iAnswerAt = SystemClock.uptimeMillis() + 1000;
		System.out.println("engine: call " + pstr);
	}

	@Implementation
	protected synchronized void SendDTMFJNI(String pstr) {
		if (iRunState != RUN_CONNECTED) return;
		iDTMF += pstr;
		System.out.println("engine: DTMF " + pstr);
	}

	@Implementation
	protected synchronized void EndCallJNI() {
		if (iRunState == RUN_IDLE) return;
		String length = "not answered";
		if (iRunState == RUN_CONNECTED) {
			long seconds = (SystemClock.uptimeMillis() - iConnectedAt) / 1000;
			iDuration = Clock(seconds * 1000);
			iEvents.add(2 | (int)(seconds << 8));
			length = seconds + " s";
		}
		iRunState = RUN_IDLE;
		iState = "Call ended";
		iEchoLength = 0;
		System.out.println("engine: end call " + iNumber + ", " + length);
	}

	@Implementation
	protected synchronized int OnRecordJNI(byte[] buf, int bufsize) {
		if (iRunState != RUN_CONNECTED) return bufsize;
		// the far end echoes the audio back; past one second the oldest is dropped
		int n = Math.min(bufsize, ECHO_BYTES);
		int drop = Math.max(0, iEchoLength + n - ECHO_BYTES);
		System.arraycopy(iEcho, drop, iEcho, 0, iEchoLength - drop);
		iEchoLength -= drop;
		System.arraycopy(buf, bufsize - n, iEcho, iEchoLength, n);
		iEchoLength += n;
		return bufsize;
	}

	@Implementation
	protected synchronized int GetPlayBufferJNI(byte[] buf) {
		int n = Math.min(buf.length, iEchoLength);
		System.arraycopy(iEcho, 0, buf, 0, n);
		System.arraycopy(iEcho, n, iEcho, 0, iEchoLength - n);
		iEchoLength -= n;
		return n;
	}

	@Implementation
	protected int OnEchoPlayedJNI(byte[] buf, int bufsize) {
		return bufsize;
	}

	@Implementation
	protected String GetIVRNoJNI() {
		return Operator("ivr");
	}

	@Implementation
	protected static String GetSMSURLJNI() {
		return Operator("sms_url");
	}

	@Implementation
	protected synchronized boolean OnDialerExitJNI() {
		EndCallJNI();
		System.out.println("engine: exit");
		return true;
	}

	private static String Operator(String key) {
		Properties operator = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/operator.properties")) {
			operator.load(in);
		} catch (IOException ex) {
			throw new IllegalStateException("stubs/operator.properties is missing", ex);
		}
		return operator.getProperty(key, "");
	}
}
