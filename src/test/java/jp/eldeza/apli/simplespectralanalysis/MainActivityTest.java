/*
 * Drives MainActivity through RunMainActivity's helpers at 360×640 dp xxhdpi, so 1080×1920 px.
 * ShadowScreen copies every drawn frame into one bitmap and counts posts, and the recorder is fed
 * synthetic PCM. The tests cover the layout, the microphone permission, the drawn spectrum, the
 * saved WAV, touch routing, the menu's web pages, and volume and screen flags.
 */
package jp.eldeza.apli.simplespectralanalysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import net.nend.android.NendAdIconLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunMainActivity.ShadowScreen.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void stopThreads() {
        // Pausing stops the drawing thread so it cannot outlive the test. Activities that are
        // already finishing are left to the test itself.
        if (controller != null && !controller.get().isFinishing()) {
            controller.pause();
        }
    }

    private ViewGroup content() {
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** 16-bit little-endian samples of a sine of the given frequency at 8000 Hz. */
    private static byte[] tone(double hz, int samples) {
        // Each sample is stored low byte first. An amplitude of 12000 stays inside the short
        // range.
        byte[] pcm = new byte[samples * 2];
        for (int k = 0; k < samples; k++) {
            short s = (short) (12000 * Math.sin(2 * Math.PI * hz * k / 8000));
            pcm[2 * k] = (byte) s;
            pcm[2 * k + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Test
    public void startsFullScreenWithAdRowButtonAndDrawingView() throws Exception {
        controller = RunMainActivity.start();
        ViewGroup ll = content();
        assertTrue(ll.getChildAt(0) instanceof NendAdIconLayout);
        assertTrue(ll.getChildAt(1) instanceof Button);
        assertTrue(ll.getChildAt(2) instanceof MainView);
        assertFalse(controller.get().isFinishing());
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int drawn = RunMainActivity.ShadowScreen.frames;
        // The loop waits up to 100 × 50 ms = 5 s for the frame counter to move, which proves the
        // drawing thread is posting frames.
        for (int i = 0; i < 100 && RunMainActivity.ShadowScreen.frames == drawn; i++) {
            Thread.sleep(50);
        }
        assertTrue(RunMainActivity.ShadowScreen.frames > drawn);
    }

    @Test
    public void asksForTheMicrophoneAndFinishesWithoutIt() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Without the permission the activity asks for it with code 1000 and finishes. Its view's
        // thread is stopped by hand because the After hook skips finishing activities.
        assertTrue(controller.get().isFinishing());
        ((MainView) content().getChildAt(2)).stopThread();

        // This time the permission is granted and the activity is started fresh. A denied result
        // must still make it finish.
        controller = RunMainActivity.start();
        controller.get().onRequestPermissionsResult(1000, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(controller.get().isFinishing());
        // An explicit pause is needed because the After hook will skip this finishing activity.
        controller.pause();
    }

    @Test
    public void spectrumPeakStandsAtTheToneBin() throws Exception {
        controller = RunMainActivity.start();
        // 4000 samples at 8000 Hz are half a second of a 1000 Hz tone.
        RunMainActivity.record(controller.get(), tone(1000, 4000));
        controller.pause();
        Bitmap screen = RunMainActivity.ShadowScreen.screen;
        // green pixels per column below the waveform; a bar drawn at x covers the columns x - 1 and x
        int[] green = new int[screen.getWidth()];
        // The scan covers 512 columns. The rows run from 180 px above mid-height (y = 780 on a
        // 1920 px screen) to the bottom, below the waveform.
        for (int x = 100; x < 612; x++) {
            for (int y = screen.getHeight() / 2 - 180; y < screen.getHeight(); y++) {
                int pixel = screen.getPixel(x, y);
                if (Color.red(pixel) == 0 && Color.green(pixel) > 0) {
                    green[x]++;
                }
            }
        }
        // A bar drawn at x fills columns x − 1 and x, so each candidate is scored by that pair's
        // sum. Ties keep the leftmost x.
        int peak = 101;
        for (int x = 102; x < 612; x++) {
            if (green[x - 1] + green[x] > green[peak - 1] + green[peak]) {
                peak = x;
            }
        }
        // The 1000 Hz bar must land at column 164, which is 64 columns past the start of the scan.
        assertEquals(164, peak);
    }

    @Test
    public void recordingLeavesRecWavWithHeaderAndSamples() throws Exception {
        // With a data length of 0x012345, the RIFF size is length + 36 = 0x012369. It is followed
        // by format chunk size 16, PCM 1, mono 1, rate 8000 (0x1f40), byte rate 16000 (0x3e80),
        // block align 2 and 16 bits. All values are little-endian.
        byte[] header = MainActivity.createHeader(8000, 0x012345);
        assertArrayEquals(new byte[] {'R', 'I', 'F', 'F', 0x69, 0x23, 0x01, 0, 'W', 'A', 'V', 'E',
                'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, (byte) 0x80, 0x3e, 0, 0,
                2, 0, 16, 0, 'd', 'a', 't', 'a', 0x45, 0x23, 0x01, 0}, header);

        controller = RunMainActivity.start();
        byte[] pcm = tone(440, 2500);
        RunMainActivity.record(controller.get(), pcm);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(MainActivity.createHeader(8000, pcm.length));
        expected.write(pcm);
        // The recording lands as rec.wav at the storage root. It holds exactly one header for 5000
        // bytes followed by every sample fed in.
        File wav = new File(Environment.getExternalStorageDirectory(), "rec.wav");
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(wav.toPath()));
    }

    @Test
    public void touchReachesTheDrawingThread() {
        controller = RunMainActivity.start();
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // A true result shows that the touch passed through MainView to the drawing thread and
        // that the thread consumed it.
        assertTrue(content().getChildAt(2).dispatchTouchEvent(down));
    }

    @Test
    public void optionsMenuLoadsThePagesInTheWebView() {
        controller = RunMainActivity.start();
        MainActivity activity = controller.get();
        // Menu item 1 loads the privacy policy page and item 2 loads the home page, in the same
        // WebView with JavaScript enabled.
        shadowOf(activity).clickMenuItem(1);
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://www.app-developer.example/android_appli/ex/privacy_policy.html",
                shadowOf(web).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(2);
        web = activity.findViewById(R.id.webview);
        assertEquals("https://www.app-developer.example/home/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void resumeSetsVolumeAndKeepsScreenOnPauseRestores() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A volume of 3 is set before start. Resume raises the music stream to 10 and keeps the
        // screen on. Pause must then restore 3 and clear the flag, so the earlier volume has to be
        // remembered.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        controller = RunMainActivity.start();
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause();
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
