/*
 * A background thread that repeatedly locks a SurfaceHolder's canvas, paints a black frame with up
 * to four plots taken from arrays passed in through its setters, and posts the frame. The
 * recording plot and the raw waveform draw one vertical line per byte at their own fixed
 * baselines. The two spectra share one baseline, start 100 pixels in from the left and are scaled
 * down by 12. Each frame is drawn under a lock on the holder, and setThreadLoop takes the same
 * lock, so clearing the loop flag ends the loop after the frame in progress.
 */
package jp.eldeza.apli.simplespectralanalysis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class MainThread extends Thread {
    /**
     * Horizontal offset in pixels of both spectrum plots.
     */
    private static int              FFT_X_START     = 100;
    /**
     * Divisor applied to spectrum values before drawing.
     */
    private static int              FFT_H_HOSEI     = 12;
    /**
     * Multiplier on byte samples, so a byte of 50 draws 100 pixels tall.
     */
    private static int              AMP_H_ZOOM      = 2;
    
    private Context                 context         = null;
    private SurfaceHolder           holder          = null;
    private int                     SCREEN_WIDTH    = 0;
    private int                     SCREEN_HEIGHT   = 0;
    private boolean                 loopFlg         = true;
    
    private byte[]                  buffTrk         = null;
    private double[]                buffTrk2         = null;
    private byte[]                  buffTrk3         = null;
    private double[]                buffTrk4         = null;
    private String                  strdata         = null;
    private String                  strdata2        = null;
    private int                     pos             = 0;
    private int                     max             = 0;
    
    public MainThread(SurfaceHolder holder, Context context, Handler handler) {
        this.holder = holder;
        this.context = context;

        // ディスプレイの大きさを取得する
		DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		// Screen size is read once, from the default display's metrics, when the thread is
		// constructed.
		SCREEN_WIDTH = dm.widthPixels;
		SCREEN_HEIGHT = dm.heightPixels;
    }
    
    public void run() {
    	init();
        Canvas canvas = null;
        // Keeps drawing until setThreadLoop(false); a null canvas, as when the surface is not
        // ready, just skips that pass.
        while (loopFlg) {
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    synchronized (holder) {
                        mainProc(canvas);
                    }
                }
            } catch (Exception e) {
                // An exception in one frame is printed and the loop goes on, and the finally block
                // still posts the locked canvas.
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    // Only a canvas that was actually locked is unlocked, so each lock is paired
                    // with exactly one post.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
    

    public void setThreadLoop(boolean f) {
        // Holding the holder lock means the flag cannot change in the middle of a frame.
        synchronized (holder) {
            this.loopFlg = f;
        }
    }

	public boolean onTouchEvent(MotionEvent event) {
		try {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// A touch on the left half moves pos back by one screen width unless pos is 0; a
				// touch on the right half moves it forward only while a further whole width stays
				// below a non-zero max.
				if(event.getX() < SCREEN_WIDTH/2) {
					if(pos != 0) {
						pos -= SCREEN_WIDTH;
					}
				}
				else {
					if(( pos + SCREEN_WIDTH) < max) {
						if(max != 0) {
							pos += SCREEN_WIDTH;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
    
	public void exit(){
    	
    }
    public void init(){
    	
    }
    
    private void mainProc(Canvas canvas) throws Exception {
        // 背景作成
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        		
        // テキスト作成
        Paint p2 = new Paint();
        p2.setColor(Color.WHITE);
        p2.setTextSize(12);
        
        
        // Column目盛り用（黄色）
        Paint p3 = new Paint();
        p3.setColor(Color.YELLOW);
        p3.setTextSize(80);
        p3.setStyle(Style.STROKE);
        
        //dark gray
        Paint p4 = new Paint();
        p4.setColor(Color.DKGRAY);
        p4.setStyle(Style.STROKE);
        
        // rows, Columns用 (敢えて赤色)
        Paint pRed = new Paint();
        pRed.setColor(Color.RED);
        pRed.setStyle(Style.STROKE);
        
        // データ点(緑色) 
        Paint pGreen = new Paint();
        pGreen.setColor(Color.GREEN);
        pGreen.setStyle(Style.STROKE);
        

        // Clears the frame in the same black as paint p, which the bin coloring below reuses to
        // hide bins.
        canvas.drawRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, p);
        
        // 録音データ表示
        if(buffTrk != null) {
            // The recording plot's zero line sits 450 pixels above mid-screen.
            int baseline = ((SCREEN_HEIGHT/2)-450);
            // A rectangle with equal top and bottom under STROKE style draws a horizontal zero
            // line as long as the data.
            canvas.drawRect(0, (baseline), buffTrk.length, (baseline), pRed);
        	for(int xaxis = 0; xaxis < buffTrk.length; xaxis++) {
        		// Byte values -128..127 become -256..254 pixels; positive values rise above the
        		// baseline and negative ones hang below it, each drawn as a zero-width rectangle.
        		int mag = buffTrk[xaxis]*AMP_H_ZOOM;
        		if(mag >= 0) {
            		canvas.drawRect(xaxis, (baseline)-(mag), xaxis, (baseline), pGreen);
        		}
        		else {
            		canvas.drawRect(xaxis, (baseline), xaxis, (baseline)-(mag), pGreen);
        		}
        	}
        }
        else {
        	canvas.drawText("", 10, SCREEN_HEIGHT-60, p2);
        }
        
        // FFT（クリップ１）
        int baseline = ((SCREEN_HEIGHT/2)-100);
        
        if(buffTrk2 != null) {
            canvas.drawRect(0, (baseline), buffTrk2.length, (baseline), pRed);
        	for(int xaxis = 0; xaxis < buffTrk2.length; xaxis++) {
        		// The cast binds before the division, so 250.7 truncates to 250 and then
        		// integer-divides to 20.
        		int mag = (int)buffTrk2[xaxis]/FFT_H_HOSEI;
    	        if(xaxis == 0) {
    	        	// Bin 0 is not plotted; its column becomes a red vertical axis reaching 300
    	        	// pixels above and below the baseline.
    	        	canvas.drawRect(FFT_X_START + xaxis, baseline-300, FFT_X_START + xaxis, baseline+300, pRed);
    	        }
    	        else {
	        		if(mag >= 0) {
	            		canvas.drawRect(FFT_X_START + xaxis, baseline-(mag), FFT_X_START + xaxis, (baseline), pGreen);
	        		}
	        		else {
	            		canvas.drawRect(FFT_X_START + xaxis, (baseline), FFT_X_START + xaxis, baseline-(mag), pGreen);
	        		}
    	        }
        	}
        }
        else {
        	canvas.drawText("", 10, SCREEN_HEIGHT-40, p2);
        }
        
        //クリップ２用
        if(buffTrk4 != null) {//buffTrk4を表示
            canvas.drawRect(0, (baseline), buffTrk4.length, (baseline), pGreen);
        	for(int xaxis = 0; xaxis < buffTrk4.length; xaxis++) {
        		int mag = (int)buffTrk4[xaxis]/FFT_H_HOSEI;
        		
        		Paint paint = null;
        		// Bins at multiples of 200 are yellow, other multiples of 20 are red, and the rest
        		// are black like the background, so only every twentieth bin shows; bin 0 is
        		// skipped below.
        		if (xaxis % 200 == 0) {
        			paint = p3;
        		}
        		else if ((xaxis % 20) == 0) {
        			paint = pRed;
        		}
        		else {
        			paint = p;
        		}

	        	if(xaxis != 0) {
	        		if(mag >= 0) {
	            		canvas.drawRect(FFT_X_START + xaxis, baseline-(mag), FFT_X_START + xaxis, (baseline), paint);
	        		}
	        		else {
	            		canvas.drawRect(FFT_X_START + xaxis, (baseline), FFT_X_START + xaxis, baseline-(mag), paint);
	        		}
	        	}
        	}
        	// 20番目の値を単位とした目盛り
        	for(int i=1; i< 9 ;i++) {
        		// Tick spacing is the height of bin 20, so the array needs more than 20 entries;
        		// if bin 20 holds 600, the spacing is 50 and the ticks sit 50 to 400 pixels above
        		// and below the baseline.
        		int freq = (int)buffTrk4[20]/FFT_H_HOSEI;
        		canvas.drawRect(FFT_X_START -10, baseline-freq * i, FFT_X_START +10, baseline-freq * i, pRed);
        		canvas.drawRect(FFT_X_START -10, baseline+freq * i, FFT_X_START +10, baseline+freq * i, pRed);
        	}
        }
        
        
         // 生の音声波形
        baseline = SCREEN_HEIGHT -100;
        // The raw waveform sits 100 pixels above the bottom of the screen and is drawn the same
        // way as the recording plot.
        if(buffTrk3 != null) {
        	// 基準線
            canvas.drawRect(0, (baseline), buffTrk3.length, (baseline), pRed);
        	for(int xaxis = 0; xaxis < buffTrk3.length; xaxis++) {
        		int mag = buffTrk3[xaxis]*AMP_H_ZOOM;
        		if(mag >= 0) {
            		canvas.drawRect(xaxis, (baseline)-(mag), xaxis, (baseline), pGreen);
        		}
        		else {
            		canvas.drawRect(xaxis, (baseline), xaxis, (baseline)-(mag), pGreen);
        		}
        	}
        }
        else{
        	canvas.drawText("", 10, SCREEN_HEIGHT-20, p2);
        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Each setter keeps the caller's array itself, so later changes to that array show up in the
     * next frame.
     */
    public void setData(byte[] data) {
        buffTrk = data;
    }
    public void setData2(double[] data2) {
        buffTrk2 = data2;
    }
    public void setData3(byte[] data3) {
        buffTrk3 = data3;
    }
    public void setData4(double[] data4) {
        buffTrk4 = data4;
    }
    public void setStrData(String data) {
        strdata = data;
    }
    public void setStrData2(String data2) {
        strdata2 = data2;
    }
}
