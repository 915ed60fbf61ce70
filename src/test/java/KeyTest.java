/*
 * Checks GameCanvas's key handling, partly by reflection on its private members and partly in a
 * running emulator. mapKeyCode is called directly. The other tests start at the main menu, where
 * the cursor rests on 2, and watch menuCursor, inputDelay or the key log's count through Emulator.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The key rules of GameCanvas: mapping, deferred release, input delay and the key log. */
public class KeyTest {

    @Test
    public void keyCodesMapToOneBitEach() throws Exception {
        Method map = GameCanvas.class.getDeclaredMethod("mapKeyCode", int.class);
        map.setAccessible(true);
        // Digits map to 1 << (code - 48), so key 53 gives 32 and 57 gives 512. Codes 6 and -6
        // share the left soft bit, and an unknown code gives 0.
        int[][] cases = {{48, 1}, {53, 32}, {57, 512}, {35, 524288}, {42, 262144}, {-1, 1024}, {-2, 2048},
            {-3, 4096}, {-4, 8192}, {-5, 16384}, {-6, 65536}, {6, 65536}, {-7, 32768}, {99, 0}};
        for (int[] c : cases) {
            assertEquals("key " + c[0], c[1], map.invoke(null, c[0]));
        }
    }

    @Test
    public void keyReleasedBeforeAFrameStillCountsAsPressed() throws Exception {
        Emulator.startToMenu();
        Emulator.display().keyPressed(Emulator.DOWN);
        // Both events land before a frame runs, yet the cursor still moves from 2 to 3 and no key
        // stays held.
        Emulator.display().keyReleased(Emulator.DOWN);
        Emulator.frames(3);
        assertEquals(3, Emulator.getInt("GameCanvas", "menuCursor"));
        assertEquals(0, Emulator.getInt("GameCanvas", "currentKeys"));
    }

    @Test
    public void keysWaitOutTheInputDelay() throws Exception {
        Emulator.startToMenu();
        // With 30 frames of delay, the press is dropped and the cursor stays on 2.
        Emulator.set("GameCanvas", "inputDelay", 30);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.getInt("GameCanvas", "menuCursor"));
        Emulator.waitFor("GameCanvas", "inputDelay", 0);
        assertEquals(0, Emulator.getInt("GameCanvas", "inputDelay"));
        Emulator.press(Emulator.DOWN);
        assertEquals(3, Emulator.getInt("GameCanvas", "menuCursor"));
    }

    /** The key log's count once the host has delivered the expected events, and a little after. */
    private static int queued(int expected) throws Exception {
        // Polls for up to 30 frames, then waits two more so that any extra events would show.
        for (int i = 0; i < 30 && (Integer) Emulator.call("GameCanvas", "getKeyQueueCount") < expected; i++) {
            Emulator.frames(1);
        }
        Emulator.frames(2);
        return (Integer) Emulator.call("GameCanvas", "getKeyQueueCount");
    }

    @Test
    public void keyLogTagsReleasesAndStopsAtSixteen() throws Exception {
        Emulator.startToMenu();
        Emulator.call("GameCanvas", "enableKeyLog");
        Emulator.display().keyPressed(53);
        Emulator.display().keyReleased(53);
        assertEquals(2, queued(2));
        assertEquals(32, Emulator.call("GameCanvas", "getQueuedKey", 0));
        // A release logs the key's bit with 0x1000000 set.
        assertEquals(0x1000000 | 32, Emulator.call("GameCanvas", "getQueuedKey", 1));
        // Twenty more events follow the first two, yet the count stops at 16.
        for (int i = 0; i < 10; i++) {
            Emulator.display().keyPressed(48);
            Emulator.display().keyReleased(48);
        }
        assertEquals(16, queued(16));
        Emulator.call("GameCanvas", "disableKeyLog");
    }
}
