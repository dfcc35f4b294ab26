/*
 * Carries a call's audio on its own thread. EnableAudio(true) sets the AudioManager mode from
 * GlobalConfiguration, opens an 8000 Hz 16-bit mono recorder and player, and starts run. Each pass
 * of run hands one microphone frame to the activity's OnRecordJNI, asks GetPlayBufferJNI for
 * audio, writes it to the track and passes the same bytes to OnEchoPlayedJNI. Stop, also reached
 * through EnableAudio(false), ends the loop before it releases the devices and restores the normal
 * mode. Speaker and Bluetooth routing are set apart from the loop.
 */
package com.RenmeVex;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * Carries a call's audio: microphone frames to the dialer engine, the engine's audio to the
 * speaker, and what was played back to the engine for its echo canceller.
 */
public class AudioPlayer implements Runnable {

	private static final int SAMPLE_RATE = 8000;
	// 20 ms of 16-bit mono audio at 8000 Hz
	private static final int FRAME_BYTES = 320;

	private RenmeVex iActivity = null;
	private AudioManager iAudioManager = null;
	private AudioRecord iRecord = null;
	private AudioTrack iTrack = null;
	private Thread iThread = null;
	/**
	 * Volatile because Stop writes it on the caller's thread while run reads it on the audio
	 * thread.
	 */
	private volatile boolean iRunning = false;
	private boolean iLoudSpeaker = false;
	private boolean iBluetoothSpeaker = false;

	public AudioPlayer(RenmeVex activity, Context context){
		iActivity = activity;
		iAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Called at every screen refresh, so a repeated true or false changes nothing.
	 */
	public synchronized void EnableAudio(boolean enable){
		if(!enable){
			Stop();
			return;
		}
		if(iRunning)return;
		iAudioManager.setMode(GlobalConfiguration.voice_configuration);
		int recsize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		int playsize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Both buffers hold at least four frames, 4 × 320 = 1280 bytes, so a smaller platform
		// minimum is raised to that.
		iRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(recsize, FRAME_BYTES * 4));
		iTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(playsize, FRAME_BYTES * 4), AudioTrack.MODE_STREAM);
		iRecord.startRecording();
		iTrack.play();
		// The flag is set before the thread starts, so the loop's first check sees true and does
		// not end at once.
		iRunning = true;
		iThread = new Thread(this);
		iThread.start();
	}

	public synchronized void Stop(){
		if(!iRunning)return;
		// The flag is cleared first and join waits until the loop has finished its current read,
		// so run never touches a recorder or track that has been released.
		iRunning = false;
		try{
			iThread.join();
		}catch(InterruptedException ex){}
		iThread = null;
		iRecord.stop();
		iRecord.release();
		iRecord = null;
		iTrack.stop();
		iTrack.release();
		iTrack = null;
		iAudioManager.setMode(AudioManager.MODE_NORMAL);
	}

	@Override
	public void run(){
		byte[] recbuf = new byte[FRAME_BYTES];
		byte[] playbuf = new byte[FRAME_BYTES];
		while(iRunning){
			// the blocking microphone read paces the loop
			int recorded = iRecord.read(recbuf, 0, FRAME_BYTES);
			// Only a positive count is forwarded, so a zero or negative result from read reaches
			// no engine call.
			if(recorded > 0)iActivity.OnRecordJNI(recbuf, recorded);
			int toplay = iActivity.GetPlayBufferJNI(playbuf);
			if(toplay > 0){
				iTrack.write(playbuf, 0, toplay);
				// The echo canceller gets exactly the bytes and length just written to the track.
				iActivity.OnEchoPlayedJNI(playbuf, toplay);
			}
		}
	}

	public void SetLoudSpeaker(boolean on){
		iLoudSpeaker = on;
		iAudioManager.setSpeakerphoneOn(on);
	}

	public boolean IsLoudSpeaker(){
		return iLoudSpeaker;
	}

	public void SetBluetoothSpeaker(boolean on){
		iBluetoothSpeaker = on;
		if(on)iAudioManager.startBluetoothSco();
		else iAudioManager.stopBluetoothSco();
		// The SCO link is started or stopped before SCO routing is switched to match.
		iAudioManager.setBluetoothScoOn(on);
	}

	public boolean IsBluetoothSpeaker(){
		return iBluetoothSpeaker;
	}
}
