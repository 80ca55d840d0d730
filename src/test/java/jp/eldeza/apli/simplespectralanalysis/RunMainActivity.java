package jp.eldeza.apli.simplespectralanalysis;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start, not part of the test suite: runs MainActivity in Robolectric, its host here.
 * mvn test -Dtest=RunMainActivity -Dwav=FILE (16-bit mono 8000 Hz WAV) plays FILE into the
 * microphone while recording and writes what the view drew to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunMainActivity.ShadowScreen.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunMainActivity {

    /** The screen: Robolectric's SurfaceView holder hands out no canvas, this one draws into a Bitmap. */
    @Implements(SurfaceView.class)
    public static class ShadowScreen extends ShadowSurfaceView {
        static Bitmap screen;
        static volatile int frames;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                if (screen == null) {
                    DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
                    screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
                }
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                frames++;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The microphone: hands out the samples at 8000 16-bit samples a second, then nothing. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] pcm;
        private volatile int pos;

        Microphone(byte[] pcm) {
            this.pcm = pcm;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            int n = Math.min(size, pcm.length - pos);
            System.arraycopy(pcm, pos, data, offset, n);
            pos += n;
            try {
                Thread.sleep(size / 16);
            } catch (InterruptedException e) {
            }
            return n;
        }
    }

    /** Builds MainActivity as a user starts it, with the microphone allowed and storage mounted. */
    static ActivityController<MainActivity> start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    /** Taps record, plays the samples into the microphone to their end (or gives up), taps again and waits for two more frames. */
    static void record(MainActivity activity, byte[] pcm) throws InterruptedException {
        Microphone mic = new Microphone(pcm);
        ShadowAudioRecord.setSource(mic);
        activity.button.performClick();
        long end = System.currentTimeMillis() + pcm.length / 16 + 5000;
        while (mic.pos < pcm.length && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        activity.button.performClick();
        int drawn = ShadowScreen.frames;
        end = System.currentTimeMillis() + 5000;
        while (ShadowScreen.frames < drawn + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    /** The samples of a WAV file's data chunk. */
    static byte[] samples(byte[] wav) {
        int at = 12;
        while (!new String(wav, at, 4).equals("data")) {
            at += 8 + (wav[at + 4] & 0xff | (wav[at + 5] & 0xff) << 8 | (wav[at + 6] & 0xff) << 16 | (wav[at + 7] & 0xff) << 24);
        }
        return Arrays.copyOfRange(wav, at + 8, wav.length);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = start();
        record(controller.get(), samples(Files.readAllBytes(new File(System.getProperty("wav")).toPath())));
        controller.pause();
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            ShadowScreen.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(png.getAbsolutePath());
    }
}
