/*
 * Loads the program's resource files on the device host and checks strings, escaped text bytes,
 * frame counts, screen records, queued image loading and the packed frame part that SpriteItem
 * reads back. A second test loads groups 1 and 4, then checks that each of the ten fonts has a
 * height, a glyph for 'A' and a loaded image.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Reading texts.txt, data.txt, the images and the font tables. */
public class ResourcesTest {
    @Test
    public void textsLayersScreenRecordsAndImageFramesAreRead() throws Exception {
        Host.device();
        Resources.init();
        Resources.open();
        assertEquals("Quit the program?", Resources.getString(20));
        assertArrayEquals("a backslash and digit is that byte", new byte[]{2}, Resources.loadText(151));
        assertEquals("unknown ids are empty", 0, Resources.loadText(9999).length);
        assertEquals(4, Resources.frameCount(0));
        assertEquals(0, Resources.frameCount(12));
        assertArrayEquals(new short[]{1}, Resources.screenRecord(2, 0));
        assertArrayEquals(new short[]{6, 20, 21}, Resources.screenRecord(2, 1));
        assertEquals(12, Resources.screenRecord(8, 2)[0]);
        // Screen 4 has no record 2, yet the result can still be indexed at 0 and holds flag 0, so
        // a missing record is neither null nor empty.
        assertEquals("no record: flags 0", 0, Resources.screenRecord(4, 2)[0]);
        // Once screen 2 is queued and loading has run to the end, image 21 must be in memory and
        // 200 pixels wide.
        Resources.queueScreen(2);
        Resources.startLoading();
        assertTrue(!Resources.isLoading() && Resources.images[21].getWidth() == 200);
        // Frame 2 of image 9 (16 x 16 frames stacked): one part, the band y 32..47, as SpriteItem reads it.
        byte[] r = Resources.frames[9][2];
        // Six 10-bit fields start at bit 32 of the frame record: x 0, y 2 × 16 = 32, x 15, y 32 +
        // 15 = 47, then two zero fields.
        int[] part = {0, 32, 15, 47, 0, 0};
        for (int k = 0; k < 6; k++) {
            assertEquals(part[k], BitUtils.readBits(10, r, 32 + 10 * k));
        }
        assertEquals(1, r[0]);
        // Image 9 is loaded before the sprite is built. The value 3 << 16 | 9 is 196617, with 9 in
        // the low 16 bits and 3 above them, and the bounds take the 16-pixel frame height.
        Resources.load(9, false, null);
        assertEquals(16, new SpriteItem((short) 0, (short) 0, 3 << 16 | 9, (byte) 0).bounds.getHeight());
    }

    @Test
    public void fontsLoadWithTheirImages() throws Exception {
        Host.device();
        Resources.init();
        Resources.loadGroup((byte) 1);
        Resources.initGroup(1);
        Resources.loadGroup((byte) 4);
        Resources.initGroup(4);
        for (int f = 0; f < 10; f++) {
            assertTrue(BitmapFont.getFontHeight(f) > 0 && BitmapFont.charIndex('A', f) >= 0);
            assertNotNull(Resources.images[BitmapFont.fontImageMap[f]]);
        }
    }
}
