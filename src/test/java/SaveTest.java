/*
 * Runs the game with the file record store and reads its records through GameCanvas.readRecord.
 * The tests check the record layout, that progress comes back after a restart, the New game
 * question and how pausing and destroying the MIDlet stop sound and the frame count. state and
 * record are short readers of emulator fields; deleteTree empties the store before the restart
 * test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Saving and loading, New game and Continue, and interruptions. */
public class SaveTest {

    private static int state() throws Exception {
        return Emulator.getInt("GameCanvas", "screenState");
    }

    private static byte[] record(int id) throws Exception {
        return (byte[]) Emulator.call("GameCanvas", "readRecord", id);
    }

    /**
     * Depth first: listFiles is null for a plain file or a missing path, which ends the recursion
     * there.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        // Removing the emulator's store under the user's home makes the first start find no
        // records and write them fresh.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        Emulator.start("--rms", "file");
        // First start: both records written, level 1 open.
        assertEquals(4 + 32, record(1).length);
        // 4 * (32 + 32 + 64) = 512 bytes.
        assertEquals(4 * (32 + 32 + 2 * 32), record(2).length);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.choose(2);
        Emulator.waitFor("GameCanvas", "screenState", 4);
        Emulator.frames(3);
        Emulator.press(Emulator.FIRE);
        // The frame counter is read after one fire press and used as the expected score.
        int cleared = Emulator.getInt("GameData", "frame");
        Emulator.press(Emulator.FIRE);
        byte[] settings = record(1);
        assertArrayEquals(new byte[]{0, 1, 1, 0, 1, 1, 0}, java.util.Arrays.copyOf(settings, 7));
        byte[] progress = record(2);
        // Two bytes, low first. For example, 300 is stored as 44, 1, and 44 | 1 << 8 = 300. The
        // same form sits at byte 4 * 64 = 256, while byte 4 * 32 = 128 is the flag of the cleared
        // level.
        assertEquals(cleared, progress[0] & 0xFF | (progress[1] & 0xFF) << 8);
        assertEquals(1, progress[4 * 32]);
        assertEquals(cleared, progress[4 * 64] & 0xFF | (progress[4 * 64 + 1] & 0xFF) << 8);

        // The second start on the same store must read back identical records and load the flag
        // and score into GameData.
        Emulator.start("--rms", "file");
        assertArrayEquals(settings, record(1));
        assertArrayEquals(progress, record(2));
        assertEquals(1, ((byte[][]) Emulator.get("GameData", "levelFlags"))[0][1]);
        assertEquals(cleared, ((int[]) Emulator.get("GameData", "highScores"))[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(14, Emulator.getInt("GameCanvas", "currentMenu"));
        // Continue plays the level after the last one cleared.
        Emulator.choose(1);
        Emulator.waitFor("GameCanvas", "screenState", 4);
        assertEquals(1, Emulator.getInt("GameData", "level"));
    }

    @Test
    public void newGameAsksFirstWhileAGameIsUnderWay() throws Exception {
        Emulator.startToMenu();
        assertEquals(0, Emulator.getInt("GameCanvas", "currentMenu"));
        Emulator.choose(2);
        Emulator.waitFor("GameCanvas", "screenState", 4);
        assertEquals(0, Emulator.getInt("GameData", "level"));
        assertEquals(1, Emulator.getInt("GameCanvas", "hasSavedGame"));
        // savedState 5 marks a game under way, and menu 14 comes from that state.
        Emulator.set("GameCanvas", "savedState", (byte) 5);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.choose(65);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(14, Emulator.getInt("GameCanvas", "currentMenu"));
        Emulator.choose(2);
        // With a game under way, New game asks first, with 55 preselected. Firing on 55 keeps the
        // saved game and returns to menu 14.
        assertEquals(59, Emulator.getInt("GameCanvas", "dialogId"));
        assertEquals(55, Emulator.cursorItem());
        Emulator.press(Emulator.FIRE);
        assertEquals(1, state());
        assertEquals(14, Emulator.getInt("GameCanvas", "currentMenu"));
        Emulator.choose(2);
        // Choosing 54 instead starts level 0 and clears savedState.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("GameCanvas", "screenState", 4);
        assertEquals(0, Emulator.getInt("GameData", "level"));
        assertEquals(0, Emulator.getInt("GameCanvas", "savedState"));
    }

    @Test
    public void pauseAndHiddenScreenStopSoundAndCount() throws Exception {
        Emulator.start();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.choose(2);
        Emulator.waitFor("GameCanvas", "screenState", 4);
        Emulator.call("GameData", "playSound", 5);
        assertNotNull(Emulator.get("GameData", "player"));
        // pauseApp releases the player and stops the frame count. After startApp the game stays in
        // menu 6 with text drawn until fire resumes play.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(Emulator.get("GameData", "player"));
        int frame = Emulator.getInt("GameData", "frame");
        Emulator.frames(5);
        assertEquals(frame, Emulator.getInt("GameData", "frame"));
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.frames(3);
        assertEquals(1, state());
        assertEquals(6, Emulator.getInt("GameCanvas", "currentMenu"));
        assertTrue(StartTest.hasText(Emulator.screen(), 100, 250));
        Emulator.press(Emulator.FIRE);
        assertEquals(4, state());
        Emulator.frames(3);
        assertTrue(Emulator.getInt("GameData", "frame") > frame);
        Emulator.call("GameData", "playSound", 5);
        // destroyApp releases a player that is still playing.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertNull(Emulator.get("GameData", "player"));
    }
}
