/*
 * Exercises AccessSDCard against Robolectric's emulated external storage. It checks string and
 * byte round trips with overwrite and append, sorted listing that hides dot files, the file path,
 * deletion, bitmap loading, and failure when storage is not mounted.
 */
package jp.eldeza.apli.simplespectralanalysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessSDCardTest {
    private AccessSDCard sd;

    @Before
    public void mount() {
        // The mounted state is set before each AccessSDCard is built. The unmounted test changes
        // the state and then builds its own instance.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = new AccessSDCard(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readsBackWhatWasWrittenAndAppends() {
        assertTrue(sd.writeStrToSD("hello", "a.txt", false));
        assertEquals("hello", sd.readStrToSD("a.txt"));
        // Appending with true adds to the existing text, so the second read is the concatenation.
        assertTrue(sd.writeStrToSD(" world", "a.txt", true));
        assertEquals("hello world", sd.readStrToSD("a.txt"));

        byte[] big = new byte[3000];
        // i * 7 wraps through every byte value. 3000 bytes check that multi-block content survives
        // intact.
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        assertTrue(sd.writeBytesToSD(big, "big.bin", false));
        assertArrayEquals(big, sd.readBytesToSD("big.bin"));
    }

    @Test
    public void listsVisibleFilesInOrderAndDeletes() {
        for (String name : new String[] {"b.txt", "a.txt", "B.txt", ".hidden"}) {
            sd.writeStrToSD(name, name, false);
        }
        // The order compares character codes, so 'B' (66) precedes 'a' (97). The file ".hidden" is
        // left out of the list.
        assertEquals(Arrays.asList("B.txt", "a.txt", "b.txt"), sd.getFileList());

        File file = sd.getFile("a.txt");
        // Files live in a folder named after the app_name string under the external storage
        // directory.
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/a.txt"), file);
        assertTrue(file.exists());
        sd.delete("a.txt");
        assertFalse(file.exists());
    }

    @Test
    public void loadsABitmap() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        sd.writeBytesToSD(png.toByteArray(), "p.png", false);
        Bitmap loaded = sd.loadBitmap("p.png");
        assertEquals(3, loaded.getWidth());
        // Pixel (2, 1) is the bottom-right corner of the 3×2 image, so the whole image decoded,
        // not just its first pixel.
        assertEquals(Color.BLUE, loaded.getPixel(2, 1));
    }

    @Test
    public void writesFailAndTheListIsEmptyWhenStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AccessSDCard unmounted = new AccessSDCard(RuntimeEnvironment.getApplication());
        assertFalse(unmounted.writeStrToSD("x", "x.txt", false));
        assertFalse(unmounted.writeBytesToSD(new byte[] {1}, "x.bin", false));
        // The root folder is removed so the listing finds no directory. It must then give an empty
        // list rather than fail.
        new File(unmounted.rootPath).delete();
        assertTrue(unmounted.getFileList().isEmpty());
    }
}
