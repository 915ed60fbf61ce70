/*
 * Checks GameCanvas's text rules with a plain platform font wrapped in a SpriteSet. The rules
 * covered are number grouping per locale, page ends in drawText, and horizontal anchors in
 * drawStringAt. setUp runs before each test and gives it a fresh 240x120 image, one white font and
 * locale 0. Text is put in string slot 3 as UTF-8 bytes ended by a zero byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Text rules of GameCanvas that the menus, dialogs and text pages rest on. */
public class TextTest {

    private Image image;
    private Graphics graphics;
    private SpriteSet[] fonts;

    @Before
    public void setUp() throws Exception {
        Emulator.ensureDevice();
        image = Image.createImage(240, 120);
        graphics = image.getGraphics();
        fonts = new SpriteSet[]{new SpriteSet(Font.getDefaultFont(), new int[]{0xFFFFFF})};
        GameData.locale = 0;
    }

    /**
     * formatNumber is private, so it is called by reflection. It returns how many bytes it wrote
     * into numberChars, and those are read as single-byte ISO-8859-1 characters.
     */
    private static String number(int value) throws Exception {
        Method count = GameCanvas.class.getDeclaredMethod("formatNumber", int.class, int.class, int.class);
        count.setAccessible(true);
        int length = (Integer) count.invoke(null, value, 10, -1);
        return new String(GameCanvas.numberChars, 0, length, "ISO-8859-1");
    }

    @Test
    public void numbersAreGroupedPerLocale() throws Exception {
        assertEquals("1,234", number(1234));
        assertEquals("1,234,567", number(1234567));
        assertEquals("0", number(0));
        // Locale 1 leaves four digits ungrouped but separates five with a space, where locale 0
        // groups from four digits with commas.
        GameData.locale = 1;
        assertEquals("1234", number(1234));
        assertEquals("12 345", number(12345));
    }

    private boolean page(String text, int height, int page) throws Exception {
        GameCanvas.setStringData(3, (text + "\0").getBytes("UTF-8"), null);
        GameCanvas.currentBlob = -1;
        // Draws one page and returns drawText's result, true only for the last page.
        return GameCanvas.drawText(graphics, fonts, null, 3, 0, 0, 0, 0, 200, height, page, 1);
    }

    @Test
    public void pagesEndAtPageBreaksAndAtTheBoxHeight() throws Exception {
        // Two %j breaks make three pages, and only page 2 returns true.
        assertFalse(page("One%j Two%j Three", 100, 0));
        assertFalse(GameCanvas.drawText(graphics, fonts, null, 3, 0, 0, 0, 0, 200, 100, 1, 1));
        assertTrue(GameCanvas.drawText(graphics, fonts, null, 3, 0, 0, 0, 0, 200, 100, 2, 1));
        int lineHeight = fonts[0].heights[0];
        // Four lines in a box two lines high fill two pages, so page 1 is the last.
        assertFalse(page("a\nb\nc\nd", 2 * lineHeight, 0));
        assertTrue(GameCanvas.drawText(graphics, fonts, null, 3, 0, 0, 0, 0, 200, 2 * lineHeight, 1, 1));
    }

    /** Leftmost and rightmost drawn column in the rows fromY to toY. */
    private int[] inkColumns(int fromY, int toY) {
        // Any pixel that isn't white counts as ink. With no ink the result stays {240, -1}, left
        // above right.
        int[] rgb = new int[240];
        int[] columns = {240, -1};
        for (int y = fromY; y < toY; y++) {
            image.getRGB(rgb, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; x++) {
                if ((rgb[x] & 0xFFFFFF) != 0xFFFFFF) {
                    columns[0] = Math.min(columns[0], x);
                    columns[1] = Math.max(columns[1], x);
                }
            }
        }
        return columns;
    }

    @Test
    public void anchorsAlignEachLineByItsMeasuredWidth() throws Exception {
        GameCanvas.setStringData(3, "A wide first line\nab\0".getBytes("UTF-8"), null);
        fonts[0].setPalette(0);
        int[] black = {0};
        SpriteSet font = new SpriteSet(Font.getDefaultFont(), black);
        int h = font.heights[0];
        // Anchor 8 is Graphics.RIGHT. Both lines must end within 5 pixels left of x = 200, and the
        // short second line must start more than 40 pixels further right than the first.
        GameCanvas.drawStringAt(graphics, font, 3, 0, 200, 20, 8);
        int[] first = inkColumns(14, 14 + h);
        int[] second = inkColumns(14 + h + 2, 14 + 2 * h);
        assertTrue("right edges at x: " + first[1] + ", " + second[1], first[1] <= 200 && first[1] >= 195
                && second[1] <= 200 && second[1] >= 195);
        assertTrue(second[0] > first[0] + 40);
        // The image is painted white first so ink from the right-anchored text isn't counted.
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 120);
        GameCanvas.drawStringAt(graphics, font, 3, 0, 120, 20, 1);
        first = inkColumns(14, 14 + h);
        // Anchor 1 is Graphics.HCENTER. The left plus right ink column near 240 puts the middle
        // near 120; for example, columns 80 and 161 give 241, within 3.
        assertTrue("centred on 120: " + first[0] + ".." + first[1], Math.abs(first[0] + first[1] - 240) <= 3);
    }
}
