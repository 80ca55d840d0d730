/*
 * Wraps one MainThread, which does the drawing, and passes touches and data arrays on to it.
 * startThread makes a new thread only when none is alive. stopThread clears its loop flag, joins
 * it, and drops the reference. onTouchEvent and the setData methods dereference the thread without
 * a check, so they need startThread to have run first and must not follow stopThread.
 */
package jp.eldeza.apli.simplespectralanalysis;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class MainView extends SurfaceView {
    private MainThread              thread          = null;
    private Handler                 handler         = new Handler();

    public MainView(Context context) {
        super(context);
    }

    // 描画スレッドが動いていなければ開始する
    public void startThread() {
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new MainThread(getHolder(), getContext(), handler);
        thread.start();
    }

    public void stopThread() {
        if (thread == null) {
            return;
        }
        thread.setThreadLoop(false);
        boolean retry = true;
        // The join is retried after each interrupt, so the thread has really ended before the
        // field is cleared and a later startThread can begin a new one.
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
        thread = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return thread.onTouchEvent(event);
    }

    public void setData(byte[] data) {
        thread.setData(data);
    }
    public void setData2(double[] data2) {
        thread.setData2(data2);
    }
    public void setData4(double[] data4) {
        thread.setData4(data4);
    }
}
