/*
 * Edits the dialer's settings, which are kept in static fields of RenmeVex and
 * GlobalConfiguration. onCreate copies those fields into the form, and Save reads the form back
 * into them, stores them through iActivity, reconnects and closes. Cancel closes without writing
 * anything.
 */
package com.RenmeVex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * The settings form: operator code, account, server and voice configuration.
 */
public class SettingsActivity extends Activity {

	/**
	 * Must be set before Save runs, since Save calls SaveSettings, SaveVoiceSettings and ReConnect
	 * on it.
	 */
	public static RenmeVex iActivity = null;

	private EditText iOperatorCodeEdit, iUsernameEdit, iPasswordEdit, iPhoneNoEdit;
	private EditText iIPEdit, iPortEdit, iBalanceUrlEdit, iVoiceConfigurationEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		iOperatorCodeEdit = findViewById(R.id.edtOperatorCode);
		iUsernameEdit = findViewById(R.id.edtUsername);
		iPasswordEdit = findViewById(R.id.edtPassword);
		iPhoneNoEdit = findViewById(R.id.edtPhoneNo);
		iIPEdit = findViewById(R.id.edtServerIP);
		iPortEdit = findViewById(R.id.edtPort);
		iBalanceUrlEdit = findViewById(R.id.edtBalanceUrl);
		iVoiceConfigurationEdit = findViewById(R.id.edtVoiceConfiguration);

		// -1 means unset, so the field is left empty
		if(RenmeVex.iOperatorCode >= 0)iOperatorCodeEdit.setText(String.valueOf(RenmeVex.iOperatorCode));
		iUsernameEdit.setText(RenmeVex.iSipUsername);
		iPasswordEdit.setText(RenmeVex.iSipPassword);
		iPhoneNoEdit.setText(RenmeVex.iSipPhoneNo);
		iIPEdit.setText(RenmeVex.iSipIP);
		iPortEdit.setText(RenmeVex.iSipPort);
		iBalanceUrlEdit.setText(RenmeVex.iSipBalanceUrl);
		// The voice configuration is shown as the plain AudioManager mode number, for example 3
		// for MODE_IN_COMMUNICATION.
		iVoiceConfigurationEdit.setText(String.valueOf(GlobalConfiguration.voice_configuration));

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Save();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void Save(){
		// Only digits count, as LoadSettings reads the first line.
		RenmeVex.iOperatorCode = 0;
		String code = iOperatorCodeEdit.getText().toString();
		// Each digit shifts the code one decimal place: "12a3" gives 1, 12, then 123, with the 'a'
		// skipped; a field with no digit leaves 0.
		for(int m=0;m<code.length();m++){
			if(code.charAt(m) >= '0' && code.charAt(m) <= '9')
				RenmeVex.iOperatorCode = (RenmeVex.iOperatorCode * 10) + code.charAt(m) - '0';
		}
		// Every text field is trimmed, so surrounding spaces are not stored, even in the password.
		RenmeVex.iSipUsername = iUsernameEdit.getText().toString().trim();
		RenmeVex.iSipPassword = iPasswordEdit.getText().toString().trim();
		RenmeVex.iSipPhoneNo = iPhoneNoEdit.getText().toString().trim();
		RenmeVex.iSipIP = iIPEdit.getText().toString().trim();
		RenmeVex.iSipPort = iPortEdit.getText().toString().trim();
		RenmeVex.iSipBalanceUrl = iBalanceUrlEdit.getText().toString().trim();
		// an empty field keeps the voice configuration
		String voice = iVoiceConfigurationEdit.getText().toString().trim();
		// The stored value is the AudioManager mode that AudioPlayer sets at the start of the next
		// call.
		if(voice.length() > 0)GlobalConfiguration.voice_configuration = Integer.parseInt(voice);

		// The static fields are written first, so both saves store the new values and ReConnect
		// uses them.
		iActivity.SaveSettings();
		iActivity.SaveVoiceSettings();
		iActivity.ReConnect();
		finish();
	}
}
