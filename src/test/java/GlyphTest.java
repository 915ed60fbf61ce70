/*
 * Draws one wide character through GameCanvas.drawStringAt with a hand-built BitmapFont and checks
 * the pixels of a 40 by 40 image filled with 0x123456. Each test installs its font in
 * GameCanvas.glyphFont, the font the text code uses for characters above 0xFF. The font stream
 * carries the size, the glyph count and the chars, then one 16-bit row per pixel row. Twelve rows
 * make a full glyph; fewer leave the font unloaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The 12-pixel glyph font as the text code draws it, on the host's images. */
public class GlyphTest {

    private Image image;
    private Graphics graphics;

    @Before
    public void setUp() throws Exception {
        // Image and Graphics come from the emulator's host classes, so a started device must exist
        // first.
        Emulator.ensureDevice();
        image = Image.createImage(40, 40);
        graphics = image.getGraphics();
        graphics.setColor(0x123456);
        graphics.fillRect(0, 0, 40, 40);
        GameCanvas.currentPalette = 0;
    }

    /** A 12-pixel font with U+4E2D, whose only inked pixel is column 5 of row 5; rows cut to rowCount. */
    private static byte[] fontData(int rowCount) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(12);
        data.writeInt(1);
        data.writeChar(0x4E2D);
        for (int row = 0; row < rowCount; row++) {
            // Bit 5 of row 5 is the only ink: 1 << 5 = 32.
            data.writeShort(row == 5 ? 1 << 5 : 0);
        }
        return bytes.toByteArray();
    }

    private static BitmapFont font(int rowCount) throws Exception {
        BitmapFont font = new BitmapFont();
        font.load(new ByteArrayInputStream(fontData(rowCount)));
        return font;
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private void drawWideCharacter() throws Exception {
        // Table 0 gets one string: U+4E2D and its terminator, encoded as UTF-8.
        GameCanvas.setStringData(0, "\u4e2d\0".getBytes("UTF-8"), null);
        SpriteSet sprites = new SpriteSet(Font.getDefaultFont(), new int[]{0xFFFFFF});
        GameCanvas.drawStringAt(graphics, sprites, 0, 0, 10, 10, 0);
    }

    @Test
    public void drawsInkGlowAndOutline() throws Exception {
        GameCanvas.glyphFont = font(12);
        drawWideCharacter();
        // The outlined glyph is drawn from (10, 10) with a one-pixel margin: ink at (16, 16). The
        // host copies drawRGB's values without blending, so the glow shows in the ink's colour.
        assertEquals(0xFFFFFF, pixel(16, 16));
        assertEquals(0xFFFFFF, pixel(17, 16));
        assertEquals(0xFFFFFF, pixel(18, 16));
        assertEquals(0xFFFFFF, pixel(14, 14));
        assertEquals(0x0E6CBF, pixel(19, 16));
        assertEquals(0x0E6CBF, pixel(13, 16));
        assertEquals(0x0E6CBF, pixel(16, 13));
        // Four columns right of the ink, the pixel is black rather than the background.
        assertEquals(0, pixel(20, 16));
    }

    @Test
    public void fontFromAStreamThatDeliversItInPartsIsLoaded() throws Exception {
        byte[] data = fontData(12);
        BitmapFont font = new BitmapFont();
        // The split at byte 10 falls right after the 4 + 4 + 2 byte header, so the rows arrive
        // from the second stream and load must keep reading across the boundary.
        font.load(new SequenceInputStream(new ByteArrayInputStream(data, 0, 10),
                new ByteArrayInputStream(data, 10, data.length - 10)));
        assertTrue(font.loaded);
        // Row 5 comes back as its value, 32.
        assertEquals(1 << 5, font.rows16[5]);
    }

    @Test
    public void truncatedFontIsNotLoadedAndDrawsNothing() throws Exception {
        // With 7 of 12 rows, the font reports that it is not loaded.
        GameCanvas.glyphFont = font(7);
        assertFalse(GameCanvas.glyphFont.loaded);
        drawWideCharacter();
        // Every pixel still holds the fill colour.
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                assertEquals(0x123456, pixel(x, y));
            }
        }
    }
}
