/*
 * Drives the running game through Emulator key presses and reads GameCanvas and GameData fields to
 * follow the level flow. It covers opening levels from the lists, the cheat that opens locked
 * ones, pausing, restarting and leaving through the pause menu, and what a clear records.
 * screenState 1 is a menu, 4 a level and 11 a dialog. Menu 0 is the main menu, 2 + page a page's
 * level list and 6 the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Level lists, the level stand-in, the pause menu and the level-cleared dialog. */
public class LevelTest {

    private static int state() throws Exception {
        return Emulator.getInt("GameCanvas", "screenState");
    }

    private static int menu() throws Exception {
        return Emulator.getInt("GameCanvas", "currentMenu");
    }

    private static int frame() throws Exception {
        return Emulator.getInt("GameData", "frame");
    }

    /** From the main menu: Levels, the page, then the level at index on it. */
    private static void openLevel(int page, int index) throws Exception {
        // Item 3 on the main menu opens the page list, where page p is item 17 + p.
        Emulator.choose(3);
        Emulator.choose(17 + page);
        for (int i = 0; i < index; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void lockedLevelsStayShutUntilTheCheat() throws Exception {
        Emulator.startToMenu();
        openLevel(1, 0);
        // Only level 0 is unlocked on a fresh save, so fire on page 1's first level leaves its
        // list open.
        assertEquals(1, state());
        assertEquals(3, menu());
        assertEquals(1, Emulator.getInt("GameData", "page"));
        // The last line drawn, the page's last level, was string 78.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int width = 0;
        for (char c : "Locked".toCharArray()) {
            width += font.charWidth(c);
        }
        assertEquals(width, ((int[]) Emulator.get("GameCanvas", "lineWidths"))[0]);
        // A wrong key sequence resets the cheat progress to 0.
        for (int key : new int[]{35, 49, 52}) {
            Emulator.press(key);
        }
        assertEquals(0, Emulator.getInt("GameCanvas", "cheatProgress"));
        for (int key : new int[]{35, 49, 51, 55, 57}) {
            Emulator.press(key);
        }
        // The full sequence sets cheatUnlocked, and fire then opens level 1 * 8 + 0 = 8.
        assertTrue((Boolean) Emulator.get("GameCanvas", "cheatUnlocked"));
        Emulator.press(Emulator.FIRE);
        assertEquals(4, state());
        assertEquals(8, Emulator.getInt("GameData", "level"));
    }

    /** From the pause menu: the item's dialog, No back to the pause menu, the dialog again, cursor on Yes. */
    private static void noThenToYes(int item, int dialog) throws Exception {
        Emulator.choose(item);
        // The dialog's cursor starts on No, so fire returns to the pause menu; UP then moves the
        // cursor to Yes.
        assertEquals(dialog, Emulator.getInt("GameCanvas", "dialogId"));
        Emulator.press(Emulator.FIRE);
        assertEquals(6, menu());
        Emulator.choose(item);
        Emulator.press(Emulator.UP);
    }

    @Test
    public void pauseResumeRestartAndBackToTheMainMenu() throws Exception {
        Emulator.startToMenu();
        openLevel(0, 0);
        assertEquals(4, state());
        assertEquals(0, Emulator.getInt("GameData", "level"));
        // The frame count rises while the level runs and stays still in the pause menu.
        int running = frame();
        Emulator.frames(5);
        assertTrue(frame() > running);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, state());
        assertEquals(6, menu());
        int paused = frame();
        Emulator.frames(5);
        assertEquals(paused, frame());
        // Fire on the pause menu's first item resumes the level.
        Emulator.press(Emulator.FIRE);
        assertEquals(4, state());
        assertTrue(frame() > paused && frame() < paused + 15);
        // Restart: No back to the pause menu, Yes the level from the start.
        Emulator.press(Emulator.LEFT_SOFT);
        noThenToYes(15, 66);
        int before = frame();
        Emulator.press(Emulator.FIRE);
        assertEquals(4, state());
        // Yes restarts the level, and resetLevel zeroes the count.
        assertTrue(frame() < before);
        // Help from the pause menu returns to it.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.choose(5);
        assertEquals(7, menu());
        // Back from help returns to the pause menu, not the main menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(6, menu());
        // Main menu: No back to the pause menu, Yes the main menu with an empty stack.
        noThenToYes(65, 58);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, state());
        assertEquals(0, menu());
        // openMenu emptied the stack, so back on the main menu stays there.
        assertEquals(-1, Emulator.getInt("GameCanvas", "stackTop"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, menu());
    }

    @Test
    public void clearingRecordsOpensTheNextAndGoesBackToItsList() throws Exception {
        Emulator.startToMenu();
        openLevel(0, 0);
        Emulator.frames(3);
        // Key 53 clears the level through the 16384 | 32 mask.
        Emulator.press(53);
        int cleared = frame();
        assertEquals(11, state());
        assertEquals(80, Emulator.getInt("GameCanvas", "dialogId"));
        assertEquals(1, ((int[][]) Emulator.get("GameData", "stats"))[0][0]);
        assertEquals(cleared, ((int[]) Emulator.get("GameData", "highScores"))[0]);
        int[] record = ((int[][][]) Emulator.get("GameData", "slots"))[0][0];
        assertEquals(cleared, record[1]);
        // Index 16 counts every running frame across plays, so it is at least the cleared count.
        assertTrue(record[16] >= cleared);
        assertEquals(1, ((byte[][]) Emulator.get("GameData", "levelFlags"))[0][1]);
        assertEquals(1, Emulator.getInt("GameCanvas", "savedState"));
        assertEquals(1, Emulator.getInt("GameCanvas", "hasSavedGame"));
        // Fire answers yes: back to page 0's list, with the cursor on the next level.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, state());
        assertEquals(2, menu());
        assertEquals(23, Emulator.cursorItem());
        byte[] saved = (byte[]) Emulator.call("GameCanvas", "readRecord", 2);
        // Record 2 starts with the count little-endian, so bytes 0x2C 0x01 read as 300.
        assertEquals(cleared, saved[0] & 0xFF | (saved[1] & 0xFF) << 8);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, menu());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(14, menu());
    }

    @Test
    public void noOnTheClearedDialogPlaysTheNextLevelAcrossPages() throws Exception {
        Emulator.startToMenu();
        ((byte[][]) Emulator.get("GameData", "levelFlags"))[0][7] = 1;
        openLevel(0, 7);
        assertEquals(7, Emulator.getInt("GameData", "level"));
        Emulator.frames(3);
        Emulator.press(Emulator.FIRE);
        // Clearing level 7 wraps to page 1 and unlocks level 8 at [1][0].
        assertEquals(1, ((byte[][]) Emulator.get("GameData", "levelFlags"))[1][0]);
        // DOWN moves the dialog cursor to No, which plays the next level.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameCanvas", "screenState", 4);
        assertEquals(4, state());
        assertEquals(8, Emulator.getInt("GameData", "level"));
        // The count restarted from 0 for level 8.
        assertFalse(frame() > 20);
    }
}
