/*
 * Drives the game in the emulator the way a player would, through the Emulator helper: each test
 * starts the game, presses keys or chooses items, then reads GameCanvas and GameData fields by
 * name to check the cursor, the open menu, the screen state and the sound. The menu tests start at
 * the main menu. The sound test starts at the sound prompt instead. The first test edits the live
 * menus array in place and restores it before going on. The version test builds its own game jar
 * and points the emulator at it for one start only.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/** Menus, texts and dialogs, run from the main menu with the keys a player presses. */
public class MenuTest {

    /**
     * Scans column 2 from the top for the first pixel whose colour, with alpha masked off, is the
     * highlight bar colour. Returns -1 when no such pixel exists, so row comparisons only hold
     * once the bar is drawn.
     */
    private static int barRow() {
        BufferedImage screen = Emulator.screen();
        for (int y = 0; y < screen.getHeight(); y++) {
            if ((screen.getRGB(2, y) & 0xFFFFFF) == 0xFFD608) {
                return y;
            }
        }
        return -1;
    }

    /**
     * Moving up from the first item wraps to item 8 and draws the bar lower down. Key 56 then
     * brings the cursor back to item 2 and the bar back to its first row.
     */
    @Test
    public void cursorWrapsSkipsHiddenAndDisabledItemsAndRunsOrLeaves() throws Exception {
        Emulator.startToMenu();
        int firstRow = barRow();
        Emulator.press(Emulator.UP);
        assertEquals(8, Emulator.cursorItem());
        assertTrue(barRow() > firstRow);
        Emulator.press(56);
        assertEquals(2, Emulator.cursorItem());
        assertEquals(firstRow, barRow());
        // Levels hidden, More games disabled: down from New game lands on the sound item.
        int[][] menus = (int[][]) Emulator.get("GameCanvas", "menus");
        // The flags go above the low 16 bits, so the item ids in the low half stay readable.
        // setMenu is called again so the menu is set up from the changed array before the key
        // press.
        menus[0][3] |= 0x20000;
        menus[0][4] |= 0x10000;
        Emulator.call("GameCanvas", "setMenu", 0, 2);
        Emulator.press(56);
        assertEquals(68, Emulator.cursorItem());
        // Masking with 0xFFFF clears both flags; menus is GameCanvas's own array, so without this
        // the rest of the test would still skip those items.
        menus[0][3] &= 0xFFFF;
        menus[0][4] &= 0xFFFF;
        Emulator.call("GameCanvas", "setMenu", 0, 2);
        // From item 3, key 53 opens menu 1. The right soft key returns to menu 0 with the cursor
        // back on item 3, and the left soft key opens menu 1 again.
        Emulator.press(Emulator.DOWN);
        Emulator.press(53);
        assertEquals(1, Emulator.getInt("GameCanvas", "currentMenu"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.getInt("GameCanvas", "currentMenu"));
        assertEquals(3, Emulator.cursorItem());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, Emulator.getInt("GameCanvas", "currentMenu"));
    }

    @Test
    public void helpPagesTurnAndWrapAndBackReturns() throws Exception {
        Emulator.startToMenu();
        Emulator.choose(5);
        assertEquals(7, Emulator.getInt("GameCanvas", "currentMenu"));
        assertFalse((Boolean) Emulator.get("GameCanvas", "textFinished"));
        int pages = 1;
        // Each left soft key turns one page, and the check reads pages before incrementing it, so
        // the first press must show page 1. The bound of 10 stops the loop if textFinished is
        // never set.
        while (!(Boolean) Emulator.get("GameCanvas", "textFinished") && pages < 10) {
            Emulator.press(Emulator.LEFT_SOFT);
            assertEquals(pages++, Emulator.getInt("GameCanvas", "textPage"));
        }
        // pages ends one above the presses made, so pages > 2 needs at least two turns, that is at
        // least three pages.
        assertTrue(pages > 2);
        // A further press after the last page wraps back to page 0.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.getInt("GameCanvas", "textPage"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.getInt("GameCanvas", "currentMenu"));
        assertEquals(5, Emulator.cursorItem());
    }

    @Test
    public void aboutShowsTheManifestVersion() throws Exception {
        // Copies the game jar into a new one whose manifest carries version 1.2.10. The two-digit
        // last part checks that a part is read whole.
        File jar = new File("target/version-1.2.10.jar");
        try (JarFile source = new JarFile(System.getProperty("midlet.jar", "target/gloftfbpt.jar"))) {
            Manifest manifest = source.getManifest();
            manifest.getMainAttributes().putValue("MIDlet-Version", "1.2.10");
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
                for (Enumeration<JarEntry> e = source.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    // JarOutputStream writes the given manifest itself, so copying the old
                    // META-INF entries would add a second manifest entry and fail as a duplicate.
                    if (!entry.getName().startsWith("META-INF")) {
                        out.putNextEntry(new JarEntry(entry.getName()));
                        out.write(source.getInputStream(entry).readAllBytes());
                    }
                }
            }
        }
        // The property points the next start at the new jar. Clearing it in finally keeps later
        // starts on the default jar even if this start throws.
        System.setProperty("midlet.jar", jar.getPath());
        try {
            Emulator.startToMenu();
        } finally {
            System.clearProperty("midlet.jar");
        }
        Emulator.choose(7);
        assertEquals(8, Emulator.getInt("GameCanvas", "currentMenu"));
        assertArrayEquals(new int[]{1, 2, 10}, (int[]) Emulator.get("GameCanvas", "versionDigits"));
        // numArgs holds the same three parts, so the about text's number arguments come from the
        // parsed version. Only the first three slots are compared.
        assertArrayEquals(new int[]{1, 2, 10}, Arrays.copyOf((int[]) Emulator.get("GameCanvas", "numArgs"), 3));
        assertTrue((Boolean) Emulator.get("GameCanvas", "textFinished"));
    }

    /**
     * Pairs of {menu, index} giving where the sound item sits in each menu. All of them must carry
     * the same label.
     */
    private static final int[][] SOUND_ITEMS = {{6, 5}, {11, 2}, {10, 4}, {0, 5}, {15, 6}, {14, 6}, {16, 7}};

    private static void assertSoundLabel(int label) throws Exception {
        int[][] menus = (int[][]) Emulator.get("GameCanvas", "menus");
        for (int[] item : SOUND_ITEMS) {
            assertEquals(label, menus[item[0]][item[1]]);
        }
    }

    /**
     * Accepting the prompt turns the sound on. Choosing label 67 switches every listed menu to 68
     * and releases the player, and playSound then plays nothing. Firing again switches all of them
     * back.
     */
    @Test
    public void soundItemSwitchesEveryMenuAndTheSound() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue((Boolean) Emulator.get("GameData", "soundOn"));
        assertNotNull("sound 1 after yes", Emulator.get("GameData", "player"));
        assertSoundLabel(67);
        Emulator.choose(67);
        assertSoundLabel(68);
        assertFalse((Boolean) Emulator.get("GameData", "soundOn"));
        assertNull(Emulator.get("GameData", "player"));
        Emulator.call("GameData", "playSound", 5);
        assertNull("no sound while it is off", Emulator.get("GameData", "player"));
        Emulator.press(Emulator.FIRE);
        assertSoundLabel(67);
        assertNotNull("sound 5", Emulator.get("GameData", "player"));
        // A sound that can't be played fails quietly: playSound returns without an exception.
        Emulator.call("GameData", "playSound", 2);
    }

    /**
     * After choosing item 6, five frames run. By then the screen state is 5 and the MIDlet's
     * display field is null.
     */
    @Test
    public void moreGamesHandsTheUrlOnAndEnds() throws Exception {
        Emulator.startToMenu();
        Emulator.choose(6);
        Emulator.frames(5);
        assertEquals(5, Emulator.getInt("GameCanvas", "screenState"));
        assertNull(Emulator.get("GloftFBPT", "display"));
    }

    /**
     * Item 8 opens dialog 57 with item 55 preselected, and firing on it returns to main menu 0. UP
     * moves to 54 and DOWN back to 55, and firing on 54 ends the game the same way More games
     * does.
     */
    @Test
    public void exitAsksWithNoPreselected() throws Exception {
        Emulator.startToMenu();
        Emulator.choose(8);
        assertEquals(11, Emulator.getInt("GameCanvas", "screenState"));
        assertEquals(57, Emulator.getInt("GameCanvas", "dialogId"));
        assertEquals(55, Emulator.cursorItem());
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.getInt("GameCanvas", "screenState"));
        assertEquals(0, Emulator.getInt("GameCanvas", "currentMenu"));
        Emulator.choose(8);
        Emulator.press(Emulator.UP);
        assertEquals(54, Emulator.cursorItem());
        Emulator.press(Emulator.DOWN);
        assertEquals(55, Emulator.cursorItem());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(3);
        assertEquals(5, Emulator.getInt("GameCanvas", "screenState"));
        assertNull(Emulator.get("GloftFBPT", "display"));
    }
}
