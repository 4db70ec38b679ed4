/*
 * Records microphone audio to a 3GP file with AMR-NB encoding, registers it in the MediaStore and
 * returns its file Uri to the calling activity. The launching intent must carry an "SD_path" extra
 * naming the target directory and a "User" extra that is used as the artist. The record button
 * passes RECORDING_STATE to procAudio, which either builds a fresh recorder and starts it, or
 * stops it and hands off to registerAudio. The cancel button drops the recording instead. A saved
 * recording ends the activity with RESULT_OK, while a cancel leaves it open for another try.
 */
package kr.co.telnonor.util;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import co.kr.tellerix.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder extends AppCompatActivity {

	private TextView pathText;
	private Button recordButton;
    private Button cancelButton;
    private Chronometer cronometro;
	
	private final int STATE_STOP = 0;
	private final int STATE_RECORDING = 1;
    private final int STATE_CANCEL = 2;

	/**
	 * Holds the action the record button runs next. It starts as STATE_RECORDING, to record, and is
	 * switched to STATE_STOP once recording starts, so the button toggles.
	 */
	private int RECORDING_STATE = STATE_RECORDING;
	
	private File mediaFile = null;

	private MediaRecorder mRecorder;
	
	private String fileName = "";
	private String SD_path = "";
	Uri fileUri;

	final Share share = Share.getInstance();
	
	private Boolean startFlag = false;
	
	int sdkVersion = android.os.Build.VERSION.SDK_INT;
	/**
	 * The extension, MIME type, output format and encoder all describe the same 3GP/AMR-NB file
	 * and must be changed together.
	 */
	private String audioExtension = ".3gp";
	private String audioMimeType = "audio/3gp";
	private int outPutFormat = MediaRecorder.OutputFormat.THREE_GPP;
	private int audioEncoder = MediaRecorder.AudioEncoder.AMR_NB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recoder);
		
		pathText = (TextView)findViewById(R.id.pathText);
        recordButton = (Button)findViewById(R.id.recordButton);
        cancelButton = (Button)findViewById(R.id.cancelButton);
        cronometro = (Chronometer)findViewById(R.id.cronometro);

        recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFlag = true;
				procAudio(RECORDING_STATE);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFlag = false;
                procAudio(STATE_CANCEL);
			}
		});
		
		if(startFlag){ }
		
		// Cancel stays inert until a recording starts; procAudio enables it then and disables it
		// again after a stop or cancel.
		cancelButton.setClickable(false);
	}
	
	private void cancelAudio(){
		this.fileUri = null;
	}
	
	/*
	 * 초기화
	 * */
	private void initRecorder(){
		pathText.setText("");

        SD_path = getIntent().getExtras().getString("SD_path");

		// 파일명 입력
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss" );		   
		Date currentTime = new Date();
		String mTime = formatter.format(currentTime);
		
		fileName = Build.MODEL+"-"+mTime;
		pathText.setText(fileName+audioExtension);
		
		// 파일 생성
		mediaFile = new File(SD_path+"/"+fileName+audioExtension);
		fileUri = Uri.fromFile(mediaFile);
		
		// MediaRecorder needs this order: source, then output format, then encoder and output
		// file, then prepare before start.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(outPutFormat);
		mRecorder.setAudioEncoder(audioEncoder);
		mRecorder.setOutputFile(mediaFile.getAbsolutePath());
		
		// A failed prepare is only printed; the start call in procAudio then throws, and its catch
		// releases the recorder.
		try{
			mRecorder.prepare();
		}catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 녹음 하기 or 중지 하기
	 * */
	private void procAudio(int STATE){
		
		// STATE_STOP stops and saves, STATE_RECORDING starts a new recording, STATE_CANCEL cancels.
		switch(STATE){
			case STATE_STOP:
				try{
					// A released recorder cannot be reused, which is why each new recording builds
					// one in initRecorder.
					mRecorder.stop();
					mRecorder.release();
					RECORDING_STATE = STATE_RECORDING;
					cronometro.stop();
	        		cronometro.setBase(SystemClock.elapsedRealtime());
					// registerAudio ends with finish(), so the button updates below apply to a
					// closing screen. If registerAudio throws, those updates are skipped and the
					// exception is caught here.
					registerAudio();

                    recordButton.setText(getResources().getString(R.string.btn_rec));
					recordButton.setTextColor(Color.RED);
					cancelButton.setClickable(false);
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			case STATE_RECORDING:
				try{
					initRecorder();
					mRecorder.start();
					RECORDING_STATE = STATE_STOP;
					cronometro.setBase(SystemClock.elapsedRealtime());
					cronometro.start();
					share.toToast(getApplicationContext(), getResources().getString(R.string.audio_recoding_start));

                    recordButton.setText(getResources().getString(R.string.btn_pause));
					recordButton.setTextColor(Color.BLACK);
					cancelButton.setClickable(true);

				}catch(Exception e){
					e.printStackTrace();
					if(mRecorder != null) mRecorder.release();
				}
				break;
			case STATE_CANCEL:
				try{
					// Calling reset and then release discards the recording; cancelAudio only
					// clears fileUri, and the file at mediaFile is not deleted here.
					mRecorder.reset();
					mRecorder.release();
					RECORDING_STATE = STATE_RECORDING;
					cronometro.stop();
					cronometro.setBase(SystemClock.elapsedRealtime());
					share.toToast(getApplicationContext(), getResources().getString(R.string.audio_recoding_cancel));
					cancelAudio();
					pathText.setText("");

                    recordButton.setText(getResources().getString(R.string.btn_rec));
					recordButton.setTextColor(Color.RED);
					cancelButton.setClickable(false);
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
		}
	}
	
	private void registerAudio(){
		ContentValues values = new ContentValues();
		String User = getIntent().getExtras().getString("User");
		values.put(MediaStore.Audio.AudioColumns.TITLE, "iWOX "+fileName);
		values.put(MediaStore.Audio.AudioColumns.ALBUM, getApplicationContext().getResources().getString(R.string.app_name));
		values.put(MediaStore.Audio.Media.ARTIST, User);
		values.put(MediaStore.Audio.Media.MIME_TYPE, audioMimeType);
		values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
		
		// MediaPlayer.create returns null if the file cannot be opened. getDuration then throws,
		// and procAudio catches it, so nothing is inserted and the activity stays open.
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), fileUri);
		values.put(MediaStore.Audio.AudioColumns.DURATION, mp.getDuration());
		mp.release();
		
		values.put(MediaStore.Audio.Media.DISPLAY_NAME,mediaFile.getName());
		
		// DATA holds the file's full path, so the media entry points at the recorded file.
		values.put(MediaStore.MediaColumns.DATA, mediaFile.getPath());

		values.put(MediaStore.MediaColumns.SIZE, mediaFile.length());
		
		Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

		share.toToast(getApplicationContext(), getResources().getString(R.string.audio_recoding_saved));
		
		Intent i = new Intent();
		i.setData(fileUri);
		setResult(RESULT_OK, i);
		finish();
	}
	
	@Override
	protected void onDestroy(){
		// A recording still running when the screen closes is dropped, freeing the microphone.
		if(mRecorder != null) mRecorder.release();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

}
