/*
 * Records microphone audio at 8000 Hz as 16-bit mono PCM, saves it to rec.raw on external storage,
 * and turns it into rec.wav when recording stops, while it also feeds a drawing view with sample
 * bytes and spectra. onCreate builds a vertical layout that holds an ad icon strip, a toggle
 * button and the drawing view. Tapping the button calls init() to open the raw file, then starts a
 * thread that reads buffers, appends them to that file and hands data and FFT results to the view.
 * Tapping again calls stop(), which joins that thread, and then exit(), which closes the stream
 * and writes the WAV header and data. onResume sets the music volume and the keep-screen-on flag,
 * and onPause restores them.
 */
package jp.eldeza.apli.simplespectralanalysis;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.nend.android.NendAdIconLayout;

public class MainActivity extends Activity {
	/**
	 * Output stream for rec.raw, opened by init() and closed and set to null by exit(); the
	 * recording thread writes only while it is non-null.
	 */
	DataOutputStream dos;
	FileOutputStream os;
	File recFile;
	public SharedPreferences preferences = null;
	public SharedPreferences.Editor editor = null;
		
	private boolean                 isRecoding   = false;
	private static int              SAMPLE_RATE  = 8000;
	/**
	 * Computed from the static rate when the activity is constructed; it must be declared before
	 * audioTrack, and it is also the size of the recorder's buffer and of each read buffer.
	 */
	private int                     audioBuf     = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	/**
	 * Created during field initialization, which is why audioBuf has to be declared above it; in
	 * the code shown it is only released in onPause.
	 */
	private AudioTrack              audioTrack   = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
	                                                              AudioFormat.ENCODING_PCM_16BIT, audioBuf, AudioTrack.MODE_STREAM);
	private AudioRecord             audioRecord  = null;
	private byte[]                  buffRec      = null;
	private byte[]                  buffRec2      = null;
	private AudioManager            audioManager = null;
	private int                     ringVolume = 0;
	private int                     ringMaxVolume = 0;
	private Window                  window = null;
	private LinearLayout            ll = null;
	private MainView                view = null;
    private Thread                  threadRec    = null;
    private String                  tstMsg          = null;
    private int                     toastTime       = 0;
    private Handler                 handler         = null;
    private Activity                activity = this;
	private int screenWidth = 0;
	private int screenHeight = 0;
	
    
    private static int FFT_SIZE = 1024;

    /**
     * With the values above this is 8000 / (1024 / 2.56) = 8000 / 400 = 20.0; it relies on
     * SAMPLE_RATE and FFT_SIZE being set first, which the textual order of the static fields
     * ensures.
     */
    private static double BUNKAINOU = SAMPLE_RATE / (FFT_SIZE / 2.56);
	
	private AudioManager am = null;
	Button button = null;
	
	// nendのAPIキーとSpot ID
    private final String apiKey = "";
    private final int spotID = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Closes the activity unless request code 1000 came back with the first result granted
        // and, when a second result is present, that one granted too; an empty result array also
        // finishes.
        if (requestCode != 1000
                || grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED
                || (grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
            finish();
        }
    }

	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setTheme(android.R.style.Theme_Holo);
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				
        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
        // The view's drawing thread is started here and again in onStart, and stopped in onPause.
        view = new MainView(this);
        view.startThread();
        
        ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        setContentView(ll);
        
        // Added first, so the ad strip sits above the button and the drawing view in the vertical
        // layout.
        NendAdIconLayout nendAdIconLayout = new NendAdIconLayout(this.getApplicationContext(), spotID, apiKey, 4);
        nendAdIconLayout.loadAd();
        ll.addView(nendAdIconLayout);
        
        am = (AudioManager)  getSystemService(Context.AUDIO_SERVICE);
        ringMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 最大ボリューム

		// 許可がない場合は許可を求めてActivityを終了する
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED)
        {
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            // Uses request code 1000, the only code onRequestPermissionsResult accepts.
            ActivityCompat.requestPermissions(activity, permissions, 1000);

            finish();
        }
        // Uses the same buffer size as each read below, so one read asks for at most one recorder
        // buffer.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBuf);


        handler = new Handler();
        
        button = new Button(this);
        isRecoding = false;
        button.setText("");
        button.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
                // Each tap flips the flag and the new value picks the branch, so the first tap
                // starts recording.
                isRecoding = !isRecoding;
                if (isRecoding == false) {
                	button.setText("");

                    // stop() joins the recording thread before exit() closes the file stream, so
                    // no write can reach a closed stream.
                    stop();
                    exit();
                    buffRec = null;
                } else {
                	button.setText("");
                	// Opens a fresh rec.raw before the thread exists, so its first read already
                	// has a stream to write to.
                	init();

					threadRec = new Thread(new Runnable() {// RecThread
                        // 画面にトースト表示させるメソッド
                        private void showToastMessage(String msg, int time) {
                            tstMsg = msg;
                            toastTime = time;
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, tstMsg, toastTime).show();
                                    }
                                }
                            );
                        }
                        @Override
                        public void run() {
                        	buffRec = new byte[audioBuf];
                        	buffRec2 = new byte[FFT_SIZE];
                        	// This local array shadows the field allocated just above, and it is
                        	// the one the loop fills and hands to the view; since it is allocated
                        	// once and only odd indexes are ever written, entries at even indexes
                        	// stay zero on every pass.
                        	byte[] buffRec2 = new byte[FFT_SIZE];
                        	double[] buffRec2dbl = new double[FFT_SIZE];
                        	double[] buffRec2dbl1024 = new double[FFT_SIZE/2];
                        	double[] buffRec2dbl2 = new double[FFT_SIZE];
                        	double[] buffRec2dbl3 = new double[FFT_SIZE];

                        	Log.e("!!!!!!!!!!!!!!!!", "audioBuf:" + audioBuf);
                            
                        	FFT fft = new FFT(FFT_SIZE);
                             
	                        // Runs until stop() or the button clears isRecoding; each pass
	                        // records, draws and transforms one buffer.
	                        while (isRecoding == true) {
	        	                synchronized (this) {                          
		                            // Blocks until audio arrives; a negative result is an error
		                            // code, which the write below skips by requiring read > 0.
		                            int read = audioRecord.read(buffRec, 0, buffRec.length);
		                            try {
		                            	// Writes only the bytes actually read, so a short read
		                            	// never pads the raw file.
		                            	if (dos != null && read > 0) dos.write(buffRec, 0, read);
		                            } catch (IOException e) {
		                            	e.printStackTrace();
		                            }
		        	            
		                            // 奇数番目のバイトだけを取り出す
		                            for (int i = 0; i < Math.min(buffRec.length, FFT_SIZE); i++) {
		                            	// With audioBuf of, say, 1280, i runs 0 to 1023 and fills
		                            	// entries 1, 3, ..., 1023; with a smaller audioBuf the
		                            	// entries past it are never written.
		                            	if(i%2 != 0) {
		                            		buffRec2[i] = buffRec[i];
		                            	}
		                            }
		                            //--------------------------------------------------
		                            view.setData(buffRec2);
		                            //------fft------
		                            int n = FFT_SIZE;
		                            int i,j;
		     
		                            // Copies the signed byte values into the real part and resets
		                            // the imaginary part before each transform.
		                            for (i = 0; i < n; i++) {
		                                buffRec2dbl[i] = buffRec2[i];
		                                buffRec2dbl2[i] = 0;
		                            }
		                            // Fresh arrays on each pass, so the cosine sums below start
		                            // from zero every time.
		                            double[] sig = new double[n];
		                            double[] sigi = new double[n];
		                            double[] sig2 = new double[n];
		                            double[] sig2i = new double[n];
		                            double[] sig2_1024 = new double[n/2];
		                            double[] sig2i_1024 = new double[n/2];
		                            
                                    FFT fft2 = new FFT(n);
		                            // 分解能の間隔で余弦波を足し合わせる
		                            for(i=1 ; i<n ; i++){
		                            	for(j=0 ; j<n; j = (int) (j + BUNKAINOU)){
		                            		// sig receives the same sums as sig2, but only sig2
		                            		// goes on to the transform.
		                            		sig[i] = sig2[i] += Math.cos(2 * Math.PI * i / n * j);
		                            	}
		                            	sig2i[i] = 0;
		                            	sigi[i] = 0;
		                            }

		                            // A new FFT object is built each pass, and sig2 is read right
		                            // after this call as the result.
		                            new FFT(n).fft(sig2, sig2i);
		                            
		                            //高周期を省く
		                            for(i=0 ; i<n/2; i++){
		                            	sig2_1024[i] = sig2[i];
		                                sig2i_1024[i] = sig2i[i];
		                            }
	                                view.setData4(sig2_1024);
		                                
	      		            		//フーリエ変換 -----------------------------------------------
		                            fft.fft(buffRec2dbl, buffRec2dbl2);
		                            
		                            // Only n/4 = 256 bins are copied into the 512-entry array, so
		                            // its upper half stays zero.
		                            for(i=0 ; i<n/4; i++){
		                                buffRec2dbl1024[i] = buffRec2dbl[i];
		                            }
		                            
	                                view.setData2(buffRec2dbl1024);
		                            	//----------------------------------------------------
		        	            } 
		                    } 
                            // Stops capture from the recording thread once the loop ends; stop()
                            // waits for this through join.
                            audioRecord.stop();
                        }
	                });
                        
					try {
						// When starting fails, as it can without microphone permission, the long
						// message is shown and the thread is still started.
						audioRecord.startRecording();
					} catch (Exception e) {
						Toast.makeText(activity, "スマホの「設定」から「アプリの権限」を選択し、当アプリの「マイク」と「ストレージ」をＯＮにしてください", Toast.LENGTH_LONG).show();
					}
					threadRec.start();
                }
            }

        });
        ll.addView(button);

        ll.addView(view);
        
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    }
    @Override
    protected void onResume() {
        super.onResume();
		// Saves the current music volume so onPause can restore it, then sets it to 10.
		ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        window = getWindow();//画面の暗転防止
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Restores the volume saved in onResume.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ringVolume, 0);
        
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		android.os.Process.killProcess(android.os.Process.myPid());
        stop();
        view.stopThread();
        
        if(audioTrack != null) {
            audioTrack.release();
        }
        if(audioRecord != null) {
            audioRecord.release();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

	protected void onStart() {
	      super.onStart();
	      view.startThread();
	}

	public void stop() {
        isRecoding = false;//スレッドストップ
		
		// Joins until the thread has ended, retrying whenever the wait is interrupted, then clears
		// the reference so the next tap builds a new thread.
		if (threadRec != null) {
            boolean retry = true;
            while(retry) {
                try {
                    threadRec.join();
                    retry = false;
                } catch(InterruptedException e) {
                	
                }
            }
            threadRec = null;
		}
	}
	/**
	 * Convert byte[] to char.
	 */
	static char toChar(byte[] bytes)
	{
	    // ByteBuffer defaults to big-endian order, so the bytes {0x00, 0x41} give 'A'; fewer than
	    // two bytes throw BufferUnderflowException.
	    return ByteBuffer.wrap(bytes).asCharBuffer().get();
	}

    public void addWavHeader() throws Exception{
        // 録音したraw fileをつなげてwavファイルを作る
        File rawFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/rec.raw");
        File waveFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/rec.wav");

        FileInputStream in = new FileInputStream(rawFile);
        FileOutputStream out = new FileOutputStream(waveFile);

        // The data size comes from the raw file's length cast to int, the same value the copy
        // below uses, so the cast assumes the file is under 2 GiB.
        byte[] headerBuffer = createHeader(SAMPLE_RATE, (int)rawFile.length());

        out.write(headerBuffer);

        int totalAudioLen = (int)rawFile.length();
        // The whole raw recording is held in memory at once.
        byte[] buff = new byte[totalAudioLen];
        int read;
        // Loops because read may return fewer bytes than asked; startPos advances by each count
        // until the buffer is full or end of file returns -1.
        for (int startPos = 0; startPos < totalAudioLen; startPos += read) {  //startPos: 読み込み開始位置
            read = in.read(buff, startPos, totalAudioLen - startPos);
            if (read < 0) {
                break;
            }
        }

        // Writes the full buffer even if end of file came early, in which case its tail stays
        // zero.
        out.write(buff);

        in.close();
        out.close();
    }

    //wav_headers
    public static byte[] createHeader(int sampleRate, int pcmAudioByteCount) {
        // Two bytes per sample for mono 16-bit, so 8000 Hz gives 16000 bytes per second.
        int byteRate = sampleRate * 2;//16bit fixed

        // RIFF Chunk
        byte[] chunkSizeBytes = intToBytes(pcmAudioByteCount + 36);

        // fmt SubChunk
        byte[] fmtSizeBytes = intToBytes(16);
        byte[] sampleRateBytes = intToBytes(sampleRate);
        byte[] byteRateBytes = intToBytes(byteRate);

        // data SubChunk
        byte[] dataSizeBytes = intToBytes(pcmAudioByteCount);
		
		// Fields go in RIFF order, with each number little-endian through intToBytes; eleven
		// 4-byte fields make a 44-byte header, so ChunkSize is the data length plus 36, and 16000
		// data bytes give 16036.
		ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
		try {
			// RIFF
			headerBuffer.write(new byte[] {'R', 'I', 'F', 'F'});
			// ChunkSize
			headerBuffer.write(chunkSizeBytes);
			// Format
			headerBuffer.write(new byte[] {'W', 'A', 'V', 'E'});
			// fmt
			headerBuffer.write(new byte[] {'f', 'm', 't', ' '});
			// SubChunkSize
			headerBuffer.write(fmtSizeBytes);
			// AudioFormat / NumOfChan
			headerBuffer.write(new byte[] {1, 0, 1, 0});
			// SamplesPerSec
			headerBuffer.write(sampleRateBytes);
			// ByteRate
			headerBuffer.write(byteRateBytes);
			// BlockAlign / BitsPerSample
			headerBuffer.write(new byte[] {2, 0, 16, 0});
			// data
			headerBuffer.write(new byte[] {'d', 'a', 't', 'a'});
			// SubChunkSize
			headerBuffer.write(dataSizeBytes);
		} catch (IOException e) {
			// ByteArrayOutputStream does not fail on write, so this branch only satisfies the
			// checked exception of write(byte[]) and returns what has been written.
			return headerBuffer.toByteArray();
		}
		return headerBuffer.toByteArray();

    }
    public void init(){
    	// Deletes any previous rec.raw so each recording starts from an empty file.
    	recFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/rec.raw");
    	if(recFile.exists()){
    		recFile.delete();
    	}
    	try {
			recFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	try {
			// If opening fails, dos keeps its old value, which is null at first and after exit(),
			// so the recording thread then writes nothing.
			os = new FileOutputStream(recFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
    	// Buffered, so bytes reach the file only when the buffer fills or exit() closes the
    	// stream.
    	BufferedOutputStream bs = new BufferedOutputStream(os);
	    /* ファイルへのデータ出力を行う */
	    dos = new DataOutputStream(bs);
    }

    public void exit(){
    	// Returns early when no stream was opened, so a WAV is made only for a recording that had
    	// one.
    	if (dos == null) return;
    	try {
			// Closing flushes the buffer, which must happen before addWavHeader reads the raw
			// file's length.
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// Cleared before the WAV step so a second call does nothing.
    	dos = null;
    	try {
			addWavHeader();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
    	super.onCreateOptionsMenu(menu); 
        // Item ids 1 and 2 are the values onOptionsItemSelected switches on.
        menu.add(0, 1, 0, "プライバシーポリシー"); 
        menu.add(0, 2, 0, "App Developer Home Page");
        return true; 
    } 
     
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
    	switch (item.getItemId()) { 
        case 1: 
    		// Replaces the whole content view, so the button and the drawing view leave the
    		// screen.
    		setContentView(R.layout.main);
            WebView myWebView1 = findViewById(R.id.webview);         

            myWebView1.loadUrl("https://www.app-developer.example/android_appli/ex/privacy_policy.html");
            return true; 
 
        case 2:
    		setContentView(R.layout.main);
            WebView myWebView2 = findViewById(R.id.webview);         
            // Only the second page gets JavaScript enabled.
            myWebView2.getSettings().setJavaScriptEnabled(true); // Javascriptの有効化
            myWebView2.loadUrl("https://www.app-developer.example/home/");
            return true; 
        } 
		// Items with any other id are also reported as handled.
		return true;
	}

	/**
	 * Little-endian, lowest byte first: 8000 (0x1F40) becomes {0x40, 0x1F, 0x00, 0x00}.
	 */
	public static byte[] intToBytes(int iSource) {
        return new byte[] {
			(byte) iSource, (byte) (iSource >> 8), (byte) (iSource >> 16), (byte) (iSource >> 24)
		};
		}
}
