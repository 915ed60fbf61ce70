/*
 * Starts the game and checks the way to the main menu: the sound prompt dialog, then the menu with
 * its title, highlight bar and items, found by scanning the screen image for light pixels and the
 * bar colour. hasText is also used by SaveTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class StartTest {

    /** Whether light text is drawn in the rows fromY to toY. */
    static boolean hasText(BufferedImage screen, int fromY, int toY) {
        // toY is exclusive and clipped to the image height. A pixel counts as text when all three
        // channels are above 0xC0 (192).
        for (int y = fromY; y < Math.min(toY, screen.getHeight()); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                int rgb = screen.getRGB(x, y);
                if ((rgb >> 16 & 0xFF) > 0xC0 && (rgb >> 8 & 0xFF) > 0xC0 && (rgb & 0xFF) > 0xC0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void reachesTheMainMenuThroughTheSoundPrompt() throws Exception {
        Emulator.start();
        assertEquals(56, Emulator.getInt("GameCanvas", "dialogId"));
        assertTrue("prompt line", hasText(Emulator.screen(), 250, 272));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.getInt("GameCanvas", "screenState"));
        assertEquals(0, Emulator.getInt("GameCanvas", "currentMenu"));
        assertEquals(2, Emulator.getInt("GameCanvas", "menuCursor"));
        BufferedImage screen = Emulator.screen();
        assertTrue("title", hasText(screen, 20, 40));
        // The highlight bar lies on the first item, above the white text of the others.
        int bar = 0;
        // Ends at the screen height when no bar pixel is found, which the next check catches.
        while (bar < screen.getHeight() && (screen.getRGB(2, bar) & 0xFFFFFF) != 0xFFD608) {
            bar++;
        }
        assertTrue("highlight bar", bar < screen.getHeight());
        assertTrue("items below the bar", hasText(screen, bar + 18, bar + 40));
        // When the bar lies above row 60 the range is empty, and this check passes without looking
        // at any pixel.
        assertTrue("nothing between header and bar", !hasText(screen, 60, bar));
    }
}
