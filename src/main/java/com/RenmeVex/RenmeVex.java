/*
 * Hosts the dialer's main screen. It loads two native libraries, keeps SIP account settings in
 * static fields, and passes calls, DTMF, reconnects and exit to native methods. Settings travel as
 * one newline-separated string: LoadSettings parses it from shared preferences into the fields,
 * and ReConnect and SaveSettings rebuild the same seven-line layout for the native layer or for
 * storage. Call and AddCallLog share iCallLogCurrent, so a dial entry built by Call is later
 * extended with the call's duration into the call log. Both logs are stored as two-line entries
 * that LoadCallAndDialLog splits back apart. A thread started in onCreate asks the main view to
 * redraw until onDestroy interrupts it.
 */
package com.RenmeVex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.Date;

public class RenmeVex extends Activity implements Runnable {

	

	static {
		// Both libraries must be loaded before any native method below is called; the first such
		// call is InitDialerJNI in onCreate.
		try {
			  System.loadLibrary("g729");
		      System.loadLibrary("DialerAgent");
		}catch(Exception ex){}
	}

	//running states
	public static final int RUNNING_STATE_AUDIO = 1;
	/**
	 * Values are powers of two so states can be OR-ed together; SetRunningState tests only the
	 * audio bit.
	 */
	public static final int RUNNING_STATE_RINGING = 2;
	public static final int RUNNING_STATE_AUDIO_SETTINGS = 4;
	
	public static int inConversation = 0;
	
	//application settings
	public static String iSipBalanceUrl = "";
	/**
	 * -1 means no operator code; onCreate shows the splash only for codes above zero.
	 */
	public static long iOperatorCode = -1;
	public static String iSipPhoneNo = "";
	public static String iSipUsername = "";
	public static String iSipPassword = "";
	public static String iSipIP = "";
	/**
	 * LoadSettings resets the port to this default before reading stored settings.
	 */
	public static String iSipPort = "5060";
	/**
	 * Milliseconds between redraw requests in run.
	 */
	public static long threadSleepTime=300;
	
	private MainView iMainView = null;
	private AudioPlayer iAudioPlayer = null;
	private final int PICK_CONTACT = 1;
	public String iContactNameCache = "";
	public String iContactNoCache = "";
	EditText iOperatorCodeEdit = null;
	private Thread iRedrawThread = null;
	
	public final int MAX_CALL_LOG = 30;
	/**
	 * Static so the entry that Call builds is still there when AddCallLog appends the duration;
	 * AddCallLog does nothing while it is empty.
	 */
	public static String iCallLogCurrent = "";
	/**
	 * Newest entry sits at index 0; each shift drops the entry at index MAX_CALL_LOG - 1.
	 */
	public String[] iCallLogStr = new String[MAX_CALL_LOG];
	public String[] iDialLogStr = new String[MAX_CALL_LOG];
	public static String SMSUrl="";
	
	
	//running state of application
	private int iRunningState = 0;
	
	//permission handling
	int permissionRequestCode = 1;
    String[] requiredPermissions = new String[]
    {
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.MODIFY_AUDIO_SETTINGS,
        Manifest.permission.INTERNET,
        Manifest.permission.BLUETOOTH,
        
    };
    
    /**
     * Returns false as soon as one listed permission is not granted; a null context or null array
     * yields true, so onCreate then skips the request.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    
	
	public RenmeVex(){
	}
	
	public int GetRunningState(){
		return this.iRunningState;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		setVolumeControlStream(AudioManager.STREAM_RING);
		
		//check and request permission
		
		if(!hasPermissions(this, requiredPermissions)) {
            // The permission request is asynchronous, so setup continues at once without waiting
            // for the user's answer.
            ActivityCompat.requestPermissions(this,requiredPermissions,permissionRequestCode);
        }

		
		
		iMainView = findViewById(R.id.main_view);
		this.iMainView.Create(this,
			getWindowManager().getDefaultDisplay().getWidth(), 
			getWindowManager().getDefaultDisplay().getHeight());
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// iMainView must already be set, since both loaders read preferences through its context;
		// LoadSettings runs second so a stored eighth settings line overrides the saved voice
		// value.
		this.LoadVoiceSettings();
		try{
		   LoadSettings();
		   LoadCallAndDialLog();
		}catch(Exception ex){ex.printStackTrace();}
		

	
		// The native dialer is initialised before the audio player is created.
		InitDialerJNI();
		iAudioPlayer = new AudioPlayer(this, getApplicationContext());
		
	
		// A positive operator code opens the splash; otherwise the user goes straight to the
		// settings or operator form.
		if(iOperatorCode > 0){
			ShowSplashScreen();
			
			
		}else{
			ShowSettingsForm();
	
		}
		
		// Kept so that onDestroy can end it.
		iRedrawThread = new Thread(this);
		iRedrawThread.start();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Interrupting the sleep in run makes it throw, which ends the redraw loop.
		iRedrawThread.interrupt();
		iAudioPlayer.Stop();
		iMainView.toneGenerator.release();
	}
	
	private void ShowSplashScreen(){
		
		try{
			Intent splash = new Intent(this, SplashActivity.class);
			// Request code 100 has no case in onActivityResult, so the splash result is ignored.
			startActivityForResult(splash, 100);
		}catch(Exception ex){}
		
	}
	
	public void SetRunningState(int sstate){
		this.iRunningState = sstate;
		if(iAudioPlayer != null){
			// Example: state 5 (AUDIO | AUDIO_SETTINGS) enables audio, state 2 (RINGING) disables
			// it.
			iAudioPlayer.EnableAudio((this.iRunningState & RUNNING_STATE_AUDIO) == RUNNING_STATE_AUDIO);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only Settings returns true directly; the others fall through to the superclass. Any id
		// not matched, including 1005, opens the contact picker through SendMessage.
		if(item.getItemId() == 1000){//settings
			ShowSettingsForm();
			return true;
		}else if(item.getItemId() == 1001){//reconnect
			ReConnect();
		}else if(item.getItemId() == 1002){//IVR
			Call(this.GetIVRNoJNI());
		}else if(item.getItemId() == 1003){ //call logs
			ShowCallLog(true);
		}else if(item.getItemId() == 1004){ //dial log
			ShowCallLog(false);
		}
		else{ //send messages
			SendMessage();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	super.onPrepareOptionsMenu(menu);
    	// The menu is rebuilt each time it is shown, so clearing first avoids duplicate items.
    	menu.clear();
    	
    	menu.add(GROUP_EXIT, 1000, 0, "Settings").setIcon(R.drawable.settings);
    	menu.add(GROUP_CALL, 1001, 0, "Reconnect").setIcon(R.drawable.reconnect);
    	menu.add(GROUP_SETTINGS, 1002, 0, "IVR").setIcon(R.drawable.ivr);
    	menu.add(GROUP_CAT1, 1003, 0, "Call Logs").setIcon(R.drawable.log);
    	menu.add(GROUP_CAT2, 1004, 0, "Dial log").setIcon(R.drawable.recharge);
    	
    	menu.add(GROUP_EXIT,1005, 0, "SMS").setIcon(R.drawable.messages);
    	
    	return true;
    }
	
	/**
	 * Leading zeros make these octal literals, but 01 to 05 still equal 1 to 5.
	 */
	private static final int GROUP_EXIT = 01;
	private static final int GROUP_CALL = 02;
	private static final int GROUP_SETTINGS = 03;
	private static final int GROUP_CAT1 = 04;
	private static final int GROUP_CAT2 = 05;
	
	private void LoadSettings(){
		if(this.iMainView == null)return;
		// Defaults are reset first so missing lines leave known values; a platinum user always
		// gets the configured operator code.
		iOperatorCode = GlobalConfiguration.isPlutinumUser ? GlobalConfiguration.operatorCode : -1;
		iSipBalanceUrl = "";
		iSipPhoneNo = "";
		iSipPassword = "";
		iSipUsername = "";
		iSipIP = "";
		iSipPort = "5060";
		String rawsettings = this.iMainView.getContext().
				getSharedPreferences("mTelDialer", Context.MODE_PRIVATE).getString("dialer_settings", "");
		if(rawsettings != null && rawsettings.length() > 0){
			// The added newline makes the loop below also cut the last line.
			rawsettings += "\n";
			int last = 0, splcount = 0;
			for(int i=0;i<rawsettings.length();i++){ 
				if(rawsettings.charAt(i) == '\n'){ 
					String setstr = rawsettings.substring(last, i);
					if(setstr == null) setstr = "";
					setstr = setstr.trim();
					last = i + 1;
					int numval = 0;
					// Digits are collected and other characters ignored, so "50 60" gives 5060 and
					// a line with no digits gives 0.
					for(int m=0;m<setstr.length();m++){
						if(setstr.charAt(m) >= '0' && setstr.charAt(m) <= '9')numval = (numval * 10) + setstr.charAt(m) - '0';
					} 
					// Line order: 0 operator code, 1 username, 2 password, 3 phone number, 4
					// server address, 5 port, 6 balance URL, 7 voice configuration.
					if(splcount == 0){
						
						iOperatorCode = GlobalConfiguration.isPlutinumUser ? GlobalConfiguration.operatorCode : numval;
					}else if(splcount == 1){
						iSipUsername = setstr;
					}else if(splcount == 2){
						iSipPassword = setstr;
					}else if(splcount == 3){
						iSipPhoneNo = setstr;
					}else if(splcount == 4){
						iSipIP = setstr;
					}else if(splcount == 5){
						iSipPort = String.valueOf(numval);
					}else if(splcount == 6){
						iSipBalanceUrl = setstr;
					}else if(splcount == 7){

						// Integer.parseInt throws on non-numeric text; onCreate catches it,
						// keeping the fields already read.
						if(setstr.length() > 0)
							GlobalConfiguration.voice_configuration = Integer.parseInt(setstr);
					}
					splcount++;
				} 
			}
		}
	}
	
	private void ShowOperatorForm(){
		LayoutInflater factory = LayoutInflater.from(getApplicationContext());
		final View textEntryView = factory.inflate(R.layout.operatorform, null);
		Dialog yFormDlg = new AlertDialog.Builder(this.iMainView.getContext())
		.setTitle("Enter operator code")
		.setView(textEntryView)
		.setNegativeButton("Cancel", null)
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(iOperatorCodeEdit == null)return;
				String rawstr = iOperatorCodeEdit.getText().toString();
				if(rawstr != null && rawstr.length() > 0){
					// Digits are appended to a starting value: with base user off, "12a3" gives
					// 123; with a base code of 9, "45" gives 945. The new code is sent through
					// ReConnect here, not saved.
					iOperatorCode = GlobalConfiguration.isBaseUser ? GlobalConfiguration.baseOperatorCode : 0;
					for(int m=0;m<rawstr.length();m++){
						if(rawstr.charAt(m) >= '0' && rawstr.charAt(m) <= '9')
							iOperatorCode = (iOperatorCode * 10) + rawstr.charAt(m) - '0';
					}
					ReConnect();
				}
			}
		}).create();
	
		iOperatorCodeEdit  = textEntryView.findViewById(R.id.edtOperatorForm);
		// A negative code leaves the box empty.
		if(iOperatorCode >= 0)iOperatorCodeEdit.setText(String.valueOf(iOperatorCode));
		yFormDlg.show();
	}
	public void ShowSettingsForm(){
		
		// The settings page opens for a positive operator code whose type has been checked, or for
		// a platinum user; otherwise the operator code is asked for first.
		if(((iOperatorCode > 0 && MainView.iOperatorCodeType != MainView.OPERATOR_CODE_TYPE_NOT_CHECKED) || GlobalConfiguration.isPlutinumUser) )
		{
			SettingsActivity.iActivity = this;
			Intent settingPage = new Intent(this, SettingsActivity.class);
			startActivity(settingPage);
		}
		else
		{
			this.ShowOperatorForm();
		}
	}
	
	public void ReConnect(){	
		String settingsstr = "";
		// Builds the same seven lines that LoadSettings reads, without the voice line; a negative
		// operator code leaves the first line empty, which LoadSettings reads back as 0.
		if(iOperatorCode >= 0)settingsstr += String.valueOf(iOperatorCode);
		settingsstr += "\n";
		settingsstr += iSipUsername + "\n";
		settingsstr += iSipPassword + "\n";
		settingsstr += iSipPhoneNo + "\n";
		settingsstr += iSipIP + "\n";
		settingsstr += iSipPort + "\n";
		settingsstr += iSipBalanceUrl + "\n";
		// The length passed is the byte count in the platform default encoding, not the character
		// count.
		ReConnectJNI(settingsstr.getBytes(), settingsstr.getBytes().length);
	}
	
	public void SaveSettings(){
		if(this.iMainView == null)return;
		String settingsstr = "";
		if(iOperatorCode >= 0)settingsstr += String.valueOf(iOperatorCode);
		settingsstr += "\n";
		settingsstr += iSipUsername + "\n";
		settingsstr += iSipPassword + "\n";
		settingsstr += iSipPhoneNo + "\n";
		settingsstr += iSipIP + "\n";
		settingsstr += iSipPort + "\n";
		settingsstr += iSipBalanceUrl + "\n";
		this.iMainView.getContext().getSharedPreferences("mTelDialer", Context.MODE_PRIVATE).edit().
			putString("dialer_settings", settingsstr).commit();
	}

	

	public void Call(String phone){
		// An empty number opens the dial log instead of calling.
		if(phone.length() <= 0){
			ShowCallLog(false);
			return;
		}
		iCallLogCurrent = "";
		try{
			// The name is prefixed only when the number ends with the cached contact number,
			// giving "name number" on the first line and the date on the second.
			if(phone.endsWith(iContactNoCache))iCallLogCurrent += iContactNameCache + " ";
			iCallLogCurrent += phone + "\n";
			iCallLogCurrent += DateFormat.format("dd MMM hh:mm A",
                    new Date().getTime()).toString();
			// Shifts entries down one slot, dropping the oldest, before storing the new one at
			// index 0.
			for(int m=this.MAX_CALL_LOG-1;m>0;m--)this.iDialLogStr[m] = this.iDialLogStr[m-1];
			this.iDialLogStr[0] = iCallLogCurrent;
			String lgstr = "";
			for(int m=0;m<this.MAX_CALL_LOG;m++){
				if(this.iDialLogStr[m] == null)continue;
				if(this.iDialLogStr[m].length() <= 0)continue;
				lgstr += this.iDialLogStr[m] + "\n";
			}
			this.iMainView.getContext().getSharedPreferences("mTelDialer", Context.MODE_PRIVATE).edit().
				putString("dial_log", lgstr).commit();
		}catch(Exception ex){}
		// Each call starts with the loud speaker off, set before the native call.
		iAudioPlayer.SetLoudSpeaker(false);
		CallJNI(phone);
	}
	
	public void EndCall(){
		this.EndCallJNI();
		iAudioPlayer.SetLoudSpeaker(false);

	}
	
	public void ExitApp(){
		iAudioPlayer.Stop();
		OnDialerExitJNI();
		try{
			// Waits two seconds after notifying the native layer, then ends the process with
			// status 1.
			Thread.sleep(2000);
		}catch(Exception ex){}
		System.exit(1);
	}
	

	
	public void SendDTMF(String val){
	Log.e("dialer", "DTMF sending");
		this.SendDTMFJNI(val);
	}
	
	//recorded data from mic, return number of bytes
	public native int OnRecordJNI(byte[] buf, int bufsize);
	
	//output for playout, return number of bytes
	public native int OnEchoPlayedJNI(byte[] buf, int bufsize);
	
	//get buffer for playout, return number of bytes
	public native int GetPlayBufferJNI(byte[] buf);
	
	//initialize the dialer
	public native int InitDialerJNI();
	
	//get current view string, for screen drawing
	public native String  GetCurrentViewStrJNI();
	
	public native String  GetCurrentLogStrJNI();
	private native String GetIVRNoJNI();
	public native void ReConnectJNI(byte[] str, int strsize);
	private native void CallJNI(String pstr);
	private native void SendDTMFJNI(String pstr);
	private native void EndCallJNI();
	private native void SoundTestJNI();
	public native boolean OnDialerExitJNI();
	
	public boolean IsLoudSpeaker(){
		if(this.iAudioPlayer != null)
			return this.iAudioPlayer.IsLoudSpeaker();
		return false;
	}
	
	public boolean IsBluetoothSpeaker(){
		if(this.iAudioPlayer != null)
			return this.iAudioPlayer.IsBluetoothSpeaker();
		return false;
	}
	
	public void SetLoudSpeaker(boolean lsp){
		if(this.iAudioPlayer != null)
			this.iAudioPlayer.SetLoudSpeaker(lsp);
	}
	
	public void SetBluetoothSpeaker(boolean bs){
		if(this.iAudioPlayer != null)
			this.iAudioPlayer.SetBluetoothSpeaker(bs);
	}



	/**
	 * Each stored entry spans two lines, so a cut is made only at every second newline. Example:
	 * "Ann 0123\nD1\n0456\nD2" gives entries "Ann 0123\nD1" and "0456\nD2". At most MAX_CALL_LOG
	 * entries are read.
	 */
	private void LoadCallAndDialLog()
	{
		String str="";

		// Filling both arrays with empty strings lets Call and AddCallLog skip unused slots by
		// length.
		for(int m=0;m<this.MAX_CALL_LOG;m++)
			iCallLogStr[m]="";
		for(int m=0;m<this.MAX_CALL_LOG;m++)
			iDialLogStr[m]="";

		str = this.iMainView.getContext().
				getSharedPreferences("mTelDialer", Context.MODE_PRIVATE).getString("call_log", "");

		if(str!=null && str.length()>0)
		{
			str+="\n";
			int last=0,cnt=0,ind=0;
			for(int m=0;m<str.length() && ind<MAX_CALL_LOG;m++)
			{
				if(str.charAt(m) =='\n')
				{
					cnt++;
					if(cnt%2!=0)
					{
						continue;
					}
					String cur=str.substring(last,m).trim();
					last=m+1;
					if(cur.length()>0)
					{
						iCallLogStr[ind]=cur;
						ind++;
					}
				}
			}
		}

		str = this.iMainView.getContext().
				getSharedPreferences("mTelDialer", Context.MODE_PRIVATE).getString("dial_log", "");

		// Same two-line splitting as the call log above.
		if(str!=null && str.length()>0) {
			str += "\n";
			int last = 0, cnt = 0, ind = 0;
			for (int m = 0; m < str.length() && ind < MAX_CALL_LOG; m++) {
				if (str.charAt(m) == '\n') {
					cnt++;
					if (cnt % 2 != 0) {
						continue;
					}
					String cur = str.substring(last, m).trim();
					last = m + 1;
					if (cur.length() > 0) {
						iDialLogStr[ind] = cur;
						ind++;
					}
				}
			}
		}




	}


	/**
	 * Duration is taken as seconds: 3725 gives 1 hour, 2 minutes, 5 seconds, written "1 H:02 M:05
	 * S"; 59 gives "00 M:59 S". The text is appended to the second line of the current dial entry,
	 * so the entry stays two lines long.
	 */
	public void AddCallLog(int duration)
	{
		// Nothing is logged without a dial entry from Call, or when the duration is zero or
		// negative.
		if(iCallLogCurrent.length()<=0)
			return;
		if(duration<=0)
			return;
		try
		{
			for(int m=this.MAX_CALL_LOG-1;m>0;m--)
				iCallLogStr[m]=this.iCallLogStr[m-1];
			String str="";
			int hour=0,minute=0,second=0;
			hour=duration/3600;
			second=duration%3600;
			minute=second/60;
			second=second%60;

			if(hour>0)
				str += String.valueOf(hour) + " H:";
			if(minute<10)
				str+="0";
			str += String.valueOf(minute) + " M:";
			if(second<10)
				str+="0";
			str += String.valueOf(second) + " S";


			iCallLogStr[0]=iCallLogCurrent+" "+str;

			str="";
			for(int m=0;m<this.MAX_CALL_LOG;m++)
			{
				if(iCallLogStr[m]!=null && iCallLogStr[m].length()>0)
					str += iCallLogStr[m] + "\n";
			}

			this.iMainView.getContext().getSharedPreferences("mTelDialer", Context.MODE_PRIVATE).edit().
					putString("call_log", str).commit();
		}catch(Exception ex){}

	}


	/**
	 * The number is the last space-separated word of the entry's first line and everything before
	 * it is the name: "Ann Lee 0123\n..." gives number "0123" and name "Ann Lee"; a first line
	 * without spaces is all number. Filling the caches makes a following Call prefix the same
	 * name.
	 */
	public void CallFromLog(String logEntry)
	{
		if(logEntry.length()<=0)return;

		String ch="";
		int last=0;
		last=logEntry.indexOf('\n');
		if(last<0)
			return;

		// FETCH MOBILE NO
		last--;
		while(last>=0)
		{
			char cur=logEntry.charAt(last);
			last--;
			if(cur==' ')
			{
				break;
			}
			ch=cur+ch;
		}
		ch=ch.trim();
		String phn=ch;
		ch="";
		String name="";
		// FETCH PHONE NAME IF EXISTS
		while(last>=0)
		{
			ch=logEntry.charAt(last)+ch;
			last--;
		}
		ch=ch.trim();
		name=ch;
		if(phn.length()<=0)
			return;

		iContactNameCache=name;
		iContactNoCache=phn;

		iMainView.iPhoneNoStr = phn;
		iMainView.invalidate();
	}


	public void SaveVoiceSettings()
	{
		// Stored in a separate preferences file from the dialer settings.
		this.iMainView.getContext().getSharedPreferences("mTelDialervoice", Context.MODE_PRIVATE).edit().
				putInt("voice_settings", GlobalConfiguration.voice_configuration).commit();
	}

	public void LoadVoiceSettings()
	{
		// Defaults to MODE_IN_COMMUNICATION when nothing has been saved.
		GlobalConfiguration.voice_configuration =this.iMainView.getContext().getSharedPreferences("mTelDialervoice", Context.MODE_PRIVATE).getInt("voice_settings", AudioManager.MODE_IN_COMMUNICATION);
	}


	public void ShowContacts()
	{
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		// The result returns to onActivityResult under PICK_CONTACT.
		startActivityForResult(intent, PICK_CONTACT);
	}

	public void ShowCallLog(boolean callLog)
	{
		CallLogActivity.iActivity=this;
		CallLogActivity.iShowDialLog=!callLog;

		try{
			Intent logview = new Intent(this, CallLogActivity.class);
			startActivity(logview);
		}catch(Exception ex){}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode)
		{
			case (PICK_CONTACT):
				if (resultCode == Activity.RESULT_OK)
				{
					// The picked row's id is the last path segment of the returned URI and is
					// looked up in the phone table.
					String id=data.getData().getLastPathSegment();

					Cursor c=getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone._ID + "=?",new String[]{id},null);
					if(c.moveToFirst()){
						String phn="",name="";
						do{
							int phoneIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
							int nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
							if(phoneIdx<0)
							phn="";
							else
							phn=c.getString(phoneIdx);

							if(nameIdx<0)
							name="";
							else
							name=c.getString(nameIdx);

							String no="";
							int	i=0;

							// keep only the digits of the number
							while (i <phn.length())
							{
								// Keeps digits only: "+1 (234)" becomes "1234".
								if (phn.charAt(i) >= '0' && phn.charAt(i) <= '9')
									no = no + phn.charAt(i);
								i++;
							}

							// The first row with at least one digit fills the dial field and the
							// contact caches; rows without digits are skipped.
							if(no.length()>0)
							{
								iMainView.iPhoneNoStr =no;
								iContactNameCache=name;
								iContactNoCache=no;
								iMainView.invalidate();
								break;
							}
						}while(c.moveToNext());
					}
					c.close();
				}
				break;
		}
	}
	private void SendMessage()
	{
		Intent sms=new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		sms.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		// Uses PICK_CONTACT too, so the result is handled as a contact pick and fills the dial
		// field.
		startActivityForResult(sms,PICK_CONTACT);

	}
	private static native String GetSMSURLJNI();
	/**
	 * Fetches the URL from the native layer on every call and stores it in the static SMSUrl
	 * field.
	 */
	public static String SMSUrl()
	{
		SMSUrl=GetSMSURLJNI();
		return SMSUrl;
	}

	@Override
	public void run() {
		//periodically request a redraw
		while(true){
			try{
				// Any exception, including the interrupt from onDestroy, leaves the loop and ends
				// the thread.
				Thread.sleep(threadSleepTime,0);
			}catch(Exception ex){
				break;
			}
			if(this.iMainView != null){
				this.iMainView.RedrawRequestFromThread();
			}
		}
	}

	
}
