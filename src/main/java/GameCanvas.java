/*
 * Runs a MIDP game canvas: a frame loop repaints at a fixed rate, and each paint turns the latest
 * key events into one-frame pressed and released bit masks before handing the frame to
 * GameData.tick. Text is held as zero-terminated UTF-8 strings in up to eight blobs, decoded on
 * demand, wrapped and split into pages with inline % codes for numbers, icons, fonts, palettes and
 * page breaks, and drawn with sprite fonts. Layout writes its results into shared static line and
 * page arrays that the drawing code reads afterwards, so a layout must come before the draw that
 * uses it. Menus are int arrays driven by handleInput and dispatchAction, with a screen stack and
 * yes/no dialogs. Settings and progress persist in two records of one record store, and a resource
 * pack reader hands out entries in ascending order only.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
extends Canvas
implements Runnable {

    // Released keys that unlock all levels when pressed in this order: #, 1, 3, 7, 9.
    public static final int[] cheatSequence = new int[]{524288, 2, 8, 128, 512};
    /**
     * Set once cheatProgress has walked the whole cheatSequence; it lets locked level items be
     * chosen and drawn as open, and nothing here clears it again.
     */
    public static boolean cheatUnlocked = false;
    public static Thread gameThread;
    public static Graphics screenGraphics;
    public static GameData gameModel;
    public static String versionString;
    public static int[] versionDigits = new int[]{1, 0, 0};
    public static boolean paused;
    public static boolean hidden;
    /**
     * Guards paint against a second entry while a frame is still being ticked; a nested call
     * returns at once without touching the key masks.
     */
    public static volatile boolean painting;
    public static int screenState;
    public static long frameStartTime;
    public static int textPage;
    /**
     * previousKeys is the mask that paint saw on the previous frame; paint compares it with
     * currentKeys to derive pressedKeys and releasedKeys, so each bit in those two is set for one
     * frame per change.
     */
    public static int previousKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int currentKeys;
    /**
     * Keys released before any paint saw them down; paint clears them from currentKeys only after
     * the tick, so a tap shorter than a frame still yields one frame of pressedKeys.
     */
    public static int pendingReleases;
    /**
     * While positive, keyPressed and keyRepeated are ignored, but releases are still handled; run
     * lowers it by one per frame, so 13 at 13 frames per second mutes presses for about one
     * second.
     */
    public static int inputDelay;
    private static boolean keyLogEnabled = false;
    /**
     * Optional log of at most 16 key events for other code to read back; a release entry carries
     * bit 0x1000000 on top of the key bit, a press entry is the bare bit.
     */
    private static int[] keyLog = new int[16];
    private static int keyLogCount;
    /**
     * Seed of nextRandom, taken from the clock so each run starts a different sequence.
     */
    public static int randomSeed = (int)System.currentTimeMillis();
    public static boolean textFinished = false;
    /**
     * Target frame rate for the wait loop in run; 1000 / 13 in integer division gives a frame
     * period of 76 ms.
     */
    public static int framesPerSecond = 13;
    public static int cheatProgress = 0;
    /**
     * Each blob is UTF-8 text whose strings each end with a zero byte; breaks holds, per blob, the
     * offset just past each terminator, so string n runs from the previous entry up to its own
     * entry minus one.
     */
    public static byte[][] blobs = new byte[8][];
    public static short[][] breaks = new short[8][];
    /**
     * Identify the string whose layout the line and page arrays hold; drawText starts a fresh
     * layout only when either differs, and the single-block drawing methods set currentBlob to -1
     * because they overwrite those arrays.
     */
    public static int currentBlob;
    public static int currentString;
    public static byte currentFont;
    public static byte currentPalette;
    /**
     * Index of the next numArgs value taken by %n, %i or %v; layout and drawing both advance it,
     * which is why each page records where it stood at the page's start.
     */
    public static byte argCursor;
    public static int lineGap;
    /**
     * Per line of the current layout: charEnds is the exclusive end index in the decoded text,
     * lineWidths the width in pixels, lineFonts the tallest font met on that line. nextLine grows
     * all three together by 90 entries.
     */
    public static int[] charEnds = new int[90];
    public static int[] lineWidths = new int[90];
    public static byte[] lineFonts = new byte[90];
    public static int lineCount;
    /**
     * Per page: start character, first line, height, widest line, and the argCursor, font and
     * palette in force at its start. Entry pageCount is a closing entry whose start and first line
     * bound the last laid-out page. nextPage grows all seven by 10.
     */
    public static int[] pageStarts = new int[10];
    public static int[] pageFirstLines = new int[10];
    public static int[] pageHeights = new int[10];
    public static int[] pageWidths = new int[10];
    public static byte[] pageArgCursors = new byte[10];
    public static byte[] pageFonts = new byte[10];
    public static byte[] pagePalettes = new byte[10];
    public static byte pageCount;
    /**
     * Values substituted by %n, %i and %v in the order the codes appear; setNumArg writes only
     * indices below 10.
     */
    public static int[] numArgs = new int[10];
    public static BitmapFont glyphFont;
    /**
     * Output buffer of formatNumber, holding digit and separator bytes that are mapped through
     * SpriteSet.charMap when measured or drawn; 20 bytes hold a ten-digit int with its separators.
     */
    public static byte[] numberChars = new byte[20];
    public static final byte[] digitChars = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
    public static final byte[] groupSeparators = new byte[]{44, 32, 32, 46, 46, 46, 46};
    /**
     * State of the open resource pack: entry offsets from its header, how many there are, and the
     * index the stream is positioned at; only entries at or after resourceNext can still be read.
     */
    public static int[] resourceOffsets;
    public static int resourceCount;
    public static int resourceNext;
    public static DataInputStream resourceStream;
    /**
     * One-byte placeholder that ensureRecords adds so records 1 and 2 exist before setRecord is
     * used on them.
     */
    private static final byte[] emptyRecord = new byte[1];
    /**
     * Settings kept in record 1 by saveSettings; hasSavedGame equal to 1 makes setMenu show menu
     * 14 in place of menu 0.
     */
    public static byte savedState = 0;
    public static byte hasSavedGame = 0;
    public static byte savedOption = 0;
    /**
     * Parallel stacks of screen state, menu and cursor filled by pushScreen; stackTop is -1 when
     * empty and at most eight levels are kept.
     */
    public static int[] screenStack = new int[8];
    public static int[] menuStack = new int[8];
    public static int[] cursorStack = new int[8];
    public static int stackTop = -1;
    public static int currentMenu;
    public static int menuCursor;
    /**
     * menuItems is the array of the current menu; visibleItemCount counts its items without bit
     * 131072, selectableItemCount those without both 131072 and 65536.
     */
    public static int[] menuItems;
    public static int visibleItemCount;
    public static int selectableItemCount;
    public static boolean spareFlag = false;
    // Each menu: string blob, title, items..., left soft key action, right soft key action.
    public static int[][] menus = new int[][]{{0, 0, 2, 3, 6, 4, 5, 7, 8, -1, 10}, {0, 16, 17, 18, 19, 20, 12, 10}, {0, 21, 22, 23, 24, 25, 26, 27, 28, 29, 12, 10}, {0, 21, 30, 31, 32, 33, 34, 35, 36, 37, 12, 10}, {0, 21, 38, 39, 40, 41, 42, 43, 44, 45, 12, 10}, {0, 21, 46, 47, 48, 49, 50, 51, 52, 53, 12, 10}, {0, -1, 14, 15, 65, 67, 5, 8, -1, 10}, {0, 5, 12, 11}, {0, 7, 12, 11}, {0, -1, 54, 55, -1, 10}, {0, -1, 14, 65, 67, 5, 8, -1, 10}, {0, 4, 67, 69, 12, 10}, {0, 69, 70, 71, 72, 73, 74, 75, 76, 12, 10}, {0, 69, 70, 71, 72, 73, 74, 75, 76, -1, 10}, {0, 0, 2, 1, 3, 6, 4, 5, 7, 8, -1, 10}, {0, 0, 2, 3, 6, 4, 5, 7, 8, -1, 10}, {0, 0, 2, 1, 3, 6, 4, 5, 7, 8, -1, 10}, {0, 21, 24, 25, 27, 28, 29, 12, 10}, {0, 21, 30, 33, 35, 36, 37, 12, 10}, {0, 21, 38, 39, 40, 41, 42, 12, 10}, {0, 21, 46, 49, 50, 51, 47, 12, 10}};
    /**
     * Dialog being shown, plus the screen state and menu that action 55 restores for the dialogs
     * that simply close.
     */
    public static int dialogId = 0;
    public static int dialogReturnState = 0;
    public static int dialogReturnMenu = 0;

    /**
     * Loads the model and saved data before the canvas becomes current and the frame thread
     * starts, so the first frame runs against loaded GameData; the thread runs run once, and run
     * then keeps itself going through callSerially.
     */
    public GameCanvas() {
        GameCanvas.gameModel = new GameData();
        GameData.load();
        Display.getDisplay(GloftFBPT.instance).setCurrent(this);
        this.readVersion();
        GameCanvas.gameThread = new Thread(this);
        GameCanvas.gameThread.start();
    }

    /**
     * Reads the dot-separated numbers of MIDlet-Version. For example "1.2.10" gives {1, 2, 10}.
     * Without the property, the default {1, 0, 0} remains.
     */
    private void readVersion() {
        // Full-screen mode is switched on here, before the first frame is drawn.
        this.setFullScreenMode(true);
        GameCanvas.versionString = GloftFBPT.instance.getAppProperty("MIDlet-Version");
        if (GameCanvas.versionString != null) {
            int digitIndex = 0;
            // A fresh zeroed array replaces the default, so parts absent from the property read as
            // 0: "2.1" gives {2, 1, 0}.
            GameCanvas.versionDigits = new int[3];
            // Each digit extends the current number by one decimal place and a dot moves to the
            // next slot; other characters are skipped, so "1.2b" gives {1, 2, 0}.
            for (int i = 0; i < GameCanvas.versionString.length(); ++i) {
                switch (GameCanvas.versionString.charAt(i)) {
                    case '.': {
                        ++digitIndex;
                        break;
                    }
                    case '0': {
                        GameCanvas.versionDigits[digitIndex] = GameCanvas.versionDigits[digitIndex] * 10;
                        break;
                    }
                    case '1': {
                        GameCanvas.versionDigits[digitIndex] = GameCanvas.versionDigits[digitIndex] * 10 + 1;
                        break;
                    }
                    case '2': {
                        GameCanvas.versionDigits[digitIndex] = GameCanvas.versionDigits[digitIndex] * 10 + 2;
                        break;
                    }
                    case '3': {
                        GameCanvas.versionDigits[digitIndex] = GameCanvas.versionDigits[digitIndex] * 10 + 3;
                        break;
                    }
                    case '4': {
                        GameCanvas.versionDigits[digitIndex] = GameCanvas.versionDigits[digitIndex] * 10 + 4;
                        break;
                    }
                    case '5': {
                        GameCanvas.versionDigits[digitIndex] = GameCanvas.versionDigits[digitIndex] * 10 + 5;
                        break;
                    }
                    case '6': {
                        GameCanvas.versionDigits[digitIndex] = GameCanvas.versionDigits[digitIndex] * 10 + 6;
                        break;
                    }
                    case '7': {
                        GameCanvas.versionDigits[digitIndex] = GameCanvas.versionDigits[digitIndex] * 10 + 7;
                        break;
                    }
                    case '8': {
                        GameCanvas.versionDigits[digitIndex] = GameCanvas.versionDigits[digitIndex] * 10 + 8;
                        break;
                    }
                    case '9': {
                        GameCanvas.versionDigits[digitIndex] = GameCanvas.versionDigits[digitIndex] * 10 + 9;
                    }
                }
            }
        }
    }

    public final void onResume() {
        // Only acts after onPause; a plain resume still falls through to the repaint below.
        if (GameCanvas.paused) {
            GameCanvas.paused = false;
            // Setting the current displayable again would make the host hide it once more after
            // showNotify below.
            if (Display.getDisplay(GloftFBPT.instance).getCurrent() != this) {
                Display.getDisplay(GloftFBPT.instance).setCurrent(this);
            }
            // If the platform has not already called showNotify, it is run here so GameData leaves
            // its suspended state.
            if (GameCanvas.hidden) {
                this.showNotify();
            }
        }
        this.repaint();
    }

    public final void onPause() {
        GameCanvas.paused = true;
        // Pausing goes through hideNotify unless the canvas is already hidden, so GameData.suspend
        // runs once per hide.
        if (!GameCanvas.hidden) {
            this.hideNotify();
        }
    }

    public static void stopSound() {
        GameData.stopSound();
    }

    public final void run() {
        // Screen state 5 ends the MIDlet; the reschedule below still runs while display is set.
        if (GameCanvas.screenState == 5) {
            GloftFBPT.instance.destroyApp(true);
        } else if (!GameCanvas.hidden) {
            // inputDelay counts down only on visible frames.
            if (GameCanvas.inputDelay > 0) {
                --GameCanvas.inputDelay;
            }
            GameCanvas.frameStartTime = System.currentTimeMillis();
            this.repaint();
            // Busy-waits until one frame period has passed since this frame began; a negative
            // elapsed time, from the clock moving back, also ends the wait. At 13 fps it yields
            // until 76 ms have gone by.
            long elapsed;
            do {
                elapsed = System.currentTimeMillis() - GameCanvas.frameStartTime;
                Thread.yield();
            } while (elapsed >= 0L && elapsed < 1000 / GameCanvas.framesPerSecond);
        }
        // The loop continues by queuing run on the display's event thread; MIDP services pending
        // repaints before a callSerially task, so each requested paint happens before the next
        // run. A null display stops the loop.
        if (GloftFBPT.display == null) {
            return;
        }
        GloftFBPT.display.callSerially(this);
    }

    public final void hideNotify() {
        // Both the platform and onPause call this; the flag makes GameData.suspend run once per
        // hide.
        if (!GameCanvas.hidden) {
            GameCanvas.hidden = true;
            GameData.suspend();
        }
    }

    public final void showNotify() {
        // Mirrors hideNotify: only a hidden canvas is brought back, passing false to
        // GameData.setActive.
        if (GameCanvas.hidden) {
            GameCanvas.hidden = false;
            GameData.setActive(false);
        }
    }

    public final void paint(Graphics graphics) {
        // The cheat check reads releasedKeys from the previous paint, before it is recomputed
        // below. A release that holds the expected bit advances cheatProgress and any other
        // release resets it: releasing # then 1 leaves progress at 2, and releasing 5 next returns
        // it to 0.
        if (GameCanvas.releasedKeys != 0) {
            if ((GameCanvas.releasedKeys & GameCanvas.cheatSequence[GameCanvas.cheatProgress]) != 0) {
                ++GameCanvas.cheatProgress;
                if (GameCanvas.cheatProgress == GameCanvas.cheatSequence.length) {
                    GameCanvas.cheatProgress = 0;
                    GameCanvas.cheatUnlocked = true;
                }
            } else {
                GameCanvas.cheatProgress = 0;
            }
        }
        // Nested paint calls leave all state alone.
        if (GameCanvas.painting) {
            return;
        }
        GameCanvas.painting = true;
        // Hidden frames skip both the mask update and the tick, so key changes made meanwhile
        // appear as presses or releases on the first visible frame.
        if (GameCanvas.hidden) {
            GameCanvas.painting = false;
            return;
        }
        // Example: previousKeys 4 and currentKeys 6 give pressedKeys 2 and releasedKeys 0; the
        // next frame, with no change, gives 0 for both.
        GameCanvas.pressedKeys = ~ GameCanvas.previousKeys & GameCanvas.currentKeys;
        GameCanvas.releasedKeys = GameCanvas.previousKeys & ~ GameCanvas.currentKeys;
        GameCanvas.previousKeys = GameCanvas.currentKeys;
        // Stored so drawing code reached through the tick can draw without being passed the
        // Graphics.
        GameCanvas.screenGraphics = graphics;
        GameCanvas.gameModel.tick();
        // Deferred releases are applied only after the tick has seen the key as pressed; the next
        // paint then reports them in releasedKeys.
        if (GameCanvas.pendingReleases != 0) {
            GameCanvas.currentKeys &= ~ GameCanvas.pendingReleases;
        }
        GameCanvas.pendingReleases = 0;
        GameCanvas.painting = false;
    }

    /**
     * Writes the low byte first and returns the offset after the fourth byte, so calls can be
     * chained: 0x01020304 is stored as 04 03 02 01.
     */
    private static int writeIntLE(byte[] data, int offset, int value) {
        data[offset++] = (byte)(value & 255);
        data[offset++] = (byte)(value >>> 8 & 255);
        data[offset++] = (byte)(value >>> 16 & 255);
        data[offset++] = (byte)(value >>> 24 & 255);
        return offset;
    }

    /**
     * Low byte first; the short cast turns values above 32767 negative, which is why callers mask
     * the result with 0xffff.
     */
    public static short readShortLE(byte[] data, int offset) {
        return (short)((data[offset++] & 255) | (data[offset++] & 255) << 8);
    }

    /**
     * Inverse of writeIntLE: bytes 04 03 02 01 read back as 0x01020304.
     */
    private static int readIntLE(byte[] data, int offset) {
        return (data[offset++] & 255) | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 24;
    }

    /**
     * Linear congruential step modulo 2^32 through int overflow; the upper 16 bits are returned,
     * giving 0 to 65535, since the low bits of this kind of generator repeat with short periods.
     */
    public static int nextRandom() {
        GameCanvas.randomSeed = 1664525 * GameCanvas.randomSeed + 1013904223;
        return GameCanvas.randomSeed >>> 16;
    }

    /**
     * Integer.MIN_VALUE comes back unchanged, as its negation overflows.
     */
    public static int abs(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    public static void collectGarbage() {
        System.gc();
    }

    public final void keyPressed(int keyCode) {
        if (GameCanvas.inputDelay > 0) {
            return;
        }
        // The mapped bit replaces the whole mask, so a second key pressed while the first is held
        // takes its place, and an unmapped key clears the mask to 0.
        GameCanvas.currentKeys = GameCanvas.mapKeyCode(keyCode);
        if (keyLogEnabled) {
            GameCanvas.queueKey(GameCanvas.currentKeys, false);
        }
    }

    /**
     * A repeat refreshes the mask like a press but is not logged.
     */
    public final void keyRepeated(int keyCode) {
        if (GameCanvas.inputDelay > 0) {
            return;
        }
        GameCanvas.currentKeys = GameCanvas.mapKeyCode(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int key = GameCanvas.mapKeyCode(keyCode);
        // If a paint has already seen this key down, it is cleared now; otherwise the release
        // waits in pendingReleases until after the next tick, so even a very short tap registers
        // once.
        if ((GameCanvas.previousKeys & key) != 0) {
            GameCanvas.currentKeys &= ~ key;
        } else {
            GameCanvas.pendingReleases |= key;
        }
        if (keyLogEnabled) {
            GameCanvas.queueKey(key, true);
        }
    }

    /**
     * Enabling always starts from an empty log.
     */
    public static void enableKeyLog() {
        keyLogEnabled = true;
        GameCanvas.clearKeyQueue();
    }

    public static void disableKeyLog() {
        keyLogEnabled = false;
    }

    public static void clearKeyQueue() {
        keyLogCount = 0;
    }

    private static void queueKey(int key, boolean released) {
        // Events beyond the 16th are dropped until clearKeyQueue is called.
        if (keyLogCount < 16) {
            GameCanvas.keyLog[keyLogCount] = released ? (0x1000000 | key) : key;
            ++keyLogCount;
        }
    }

    /**
     * Callers keep index below getKeyQueueCount; entries past it hold values from earlier logging.
     */
    public static int getQueuedKey(int index) {
        return GameCanvas.keyLog[index];
    }

    public static int getKeyQueueCount() {
        return keyLogCount;
    }

    /**
     * The sign flip makes -n map like n. Digit keys 0 to 9 give bits 1 << 0 to 1 << 9, pound and
     * star give 524288 and 262144, raw codes 1, 2, 3, 4, 5, 7 and 6 give 1024, 2048, 4096, 8192,
     * 16384, 32768 and 65536, and everything else gives 0, so each key owns one bit and masks
     * combine with OR.
     */
    private static int mapKeyCode(int keyCode) {
        if (keyCode < 0) {
            keyCode = - keyCode;
        }
        switch (keyCode) {
            default: {
                return 0;
            }
            case Canvas.KEY_NUM0: {
                return 1;
            }
            case Canvas.KEY_NUM1: {
                return 2;
            }
            case Canvas.KEY_NUM2: {
                return 4;
            }
            case Canvas.KEY_NUM3: {
                return 8;
            }
            case Canvas.KEY_NUM4: {
                return 16;
            }
            case Canvas.KEY_NUM5: {
                return 32;
            }
            case Canvas.KEY_NUM6: {
                return 64;
            }
            case Canvas.KEY_NUM7: {
                return 128;
            }
            case Canvas.KEY_NUM8: {
                return 256;
            }
            case Canvas.KEY_NUM9: {
                return 512;
            }
            case Canvas.KEY_POUND: {
                return 524288;
            }
            case Canvas.KEY_STAR: {
                return 262144;
            }
            case 1: {
                return 1024;
            }
            case 2: {
                return 2048;
            }
            case 5: {
                return 16384;
            }
            case 6: {
                return 65536;
            }
            case 7: {
                return 32768;
            }
            case 3: {
                return 4096;
            }
            // Code 4 falls out of the switch into the final return.
            case 4:
        }
        return 8192;
    }

    public static void setStringData(int blob, byte[] data, byte[] breakTable) {
        // The blob array is kept by reference; breaks must be rebuilt or supplied whenever it
        // changes.
        GameCanvas.blobs[blob] = data;
        if (breakTable == null) {
            GameCanvas.buildBreaks(blob);
            return;
        }
        // Break table layout: a little-endian count, then count little-endian shorts, entry i
        // sitting at byte offset (i + 1) * 2.
        short count = GameCanvas.readShortLE(breakTable, 0);
        GameCanvas.breaks[blob] = new short[count];
        for (int i = 0; i < count; ++i) {
            GameCanvas.breaks[blob][i] = GameCanvas.readShortLE(breakTable, i + 1 << 1);
        }
    }

    /**
     * Two passes: the first counts zero bytes to size the table, the second records the offset
     * after each one. Example: bytes "ab\0c\0" give breaks {3, 5}; bytes after the last zero
     * belong to no string.
     */
    private static void buildBreaks(int blob) {
        int length = GameCanvas.blobs[blob].length;
        int count = 0;
        int i = 0;
        while (i < length) {
            if (GameCanvas.blobs[blob][i] == 0) {
                ++count;
            }
            ++i;
        }
        GameCanvas.breaks[blob] = new short[count];
        int pos = 0;
        int index = 0;
        while (pos < length) {
            if (GameCanvas.blobs[blob][pos] == 0) {
                GameCanvas.breaks[blob][index++] = (short)(pos + 1);
            }
            ++pos;
        }
    }

    public static int getBreakOffset(int blob, int index) {
        // Any bad blob, missing table or out-of-range index yields -1.
        if (blob < 0 || blob >= 8 || GameCanvas.blobs[blob] == null || GameCanvas.breaks[blob] == null || index < 0 || index >= GameCanvas.breaks[blob].length) {
            return -1;
        }
        // String 0 starts at the blob start; string n starts where the previous string's
        // terminator ends.
        if (index == 0) {
            return 0;
        }
        return GameCanvas.breaks[blob][index - 1] & '\uffff';
    }

    /**
     * Length excludes the terminator. With breaks {3, 5}, string 1 has offset 3 and length 5 - 3 -
     * 1 = 1. A -1 offset from getBreakOffset gives -1 here too.
     */
    public static int getBreakLength(int blob, int index, int offset) {
        if (blob < 0 || blob >= 8 || GameCanvas.blobs[blob] == null || GameCanvas.breaks[blob] == null || index < 0 || index >= GameCanvas.breaks[blob].length || offset < 0) {
            return -1;
        }
        return (GameCanvas.breaks[blob][index] & '\uffff') - offset - 1;
    }

    public static void setNumArg(int index, int value) {
        if (index < 10) {
            GameCanvas.numArgs[index] = value;
        }
    }

    public static void loadGlyphFont() {
        InputStream inputStream = null;
        try {
            // The font resource is looked up through String's class; if it is absent, the stream
            // is null, the resulting exception is printed, and glyphFont stays a BitmapFont that
            // was never loaded.
            inputStream = "".getClass().getResourceAsStream("/FL12");
            GameCanvas.glyphFont = new BitmapFont();
            GameCanvas.glyphFont.load(inputStream);
            inputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception e) {}
        }
    }

    private static int colorFor(int palette) {
        // The default branch covers palette 0 and every value not listed, negatives included.
        switch (palette) {
            default: {
                return -15831873;
            }
            case 1: {
                return -31702;
            }
            case 2: {
                return -1374140;
            }
            case 3: {
                return -14518528;
            }
            case 4: {
                return -13434846;
            }
            case 5: 
        }
        return -65536;
    }

    public static boolean drawText(Graphics graphics, SpriteSet[] fonts, SpriteSet iconSet, int blob, int index, int font, int x, int y, int width, int height, int page, int anchor) {
        // Switching to another string discards the cached layout and restarts from the given font,
        // palette 0 and the first number argument; asking again for the same string reuses the
        // pages already laid out.
        if (blob != GameCanvas.currentBlob || index != GameCanvas.currentString) {
            GameCanvas.pageCount = 0;
            GameCanvas.lineCount = 0;
            GameCanvas.currentBlob = blob;
            GameCanvas.currentString = index;
            GameCanvas.currentFont = (byte)font;
            GameCanvas.lineGap = fonts[font].lineSpacing;
            GameCanvas.currentPalette = 0;
            GameCanvas.argCursor = 0;
        }
        // An invalid blob or index gives -1 for both values, and decodeUtf8 then returns an empty
        // string rather than failing.
        int offset = GameCanvas.getBreakOffset(blob, index);
        int length = GameCanvas.getBreakLength(blob, index, offset);
        return GameCanvas.drawWrapped(graphics, fonts, iconSet, GameCanvas.blobs[blob], offset, length, x, y, width, height, page, anchor);
    }

    private static boolean drawWrapped(Graphics graphics, SpriteSet[] fonts, SpriteSet iconSet, byte[] data, int offset, int length, int x, int y, int width, int height, int page, int anchor) {
        int startX = x;
        // The string is decoded again on every call; only the line and page arrays are cached.
        String text = decodeUtf8(data, offset, length);
        // Pages are laid out lazily: only when the requested page lies beyond those already known
        // does layout continue, resuming one character after the end stored for the first line of
        // the open page, and stopping once the requested page is closed.
        if (page >= GameCanvas.pageCount) {
            int layoutStart = GameCanvas.pageCount == 0 ? 0 : GameCanvas.charEnds[GameCanvas.pageFirstLines[GameCanvas.pageCount]] + 1;
            GameCanvas.layoutText(fonts, iconSet, text, layoutStart, GameCanvas.pageCount == 0 ? text.length() : text.length() - layoutStart, width, height, page);
        }
        // The page block is centered inside the box. Lines are then left-, right- or
        // center-aligned according to the RIGHT and HCENTER anchor bits.
        int marginX = width - GameCanvas.pageWidths[page] >> 1;
        // Vertical centering: a box 200 high holding a page 60 high puts the first line at y + 70.
        int lineY = y + (height - GameCanvas.pageHeights[page] >> 1);
        // Drawing advances argCursor and switches currentFont; both are restored afterwards so the
        // state reached by layout is still there when later pages are laid out.
        byte savedArgCursor = GameCanvas.argCursor;
        GameCanvas.argCursor = GameCanvas.pageArgCursors[page];
        byte savedFont = GameCanvas.currentFont;
        GameCanvas.currentFont = GameCanvas.pageFonts[page];
        fonts[GameCanvas.currentFont].setPalette(GameCanvas.pagePalettes[page]);
        // The closing entry written by layoutText bounds the last page, so pageFirstLines[page +
        // 1] is always set once the page is laid out.
        int lastLine = GameCanvas.pageFirstLines[page + 1];
        for (int line = GameCanvas.pageFirstLines[page]; line < lastLine; ++line) {
            // Without RIGHT or HCENTER, x stays at startX and lines are left-aligned.
            if ((anchor & Graphics.RIGHT) != 0) {
                x = startX + width - marginX - GameCanvas.lineWidths[line];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x = startX + (width - GameCanvas.lineWidths[line] >> 1);
            }
            String lineText = text.substring(line == 0 ? 0 : GameCanvas.charEnds[line - 1], GameCanvas.charEnds[line]);
            // Lines holding a taller font are shifted down by the height difference, so a 16-pixel
            // line font under a 12-pixel current font draws 4 pixels lower.
            GameCanvas.drawFragment(graphics, fonts, iconSet, lineText, 0, lineText.length(), x, lineY + ((fonts[GameCanvas.lineFonts[line]].heights[0] & 255) - (fonts[GameCanvas.currentFont].heights[0] & 255)));
            // Spacing is added only between lines, never after the last one on the page.
            if (line < lastLine - 1) {
                lineY += GameCanvas.lineGap + (fonts[GameCanvas.lineFonts[line]].heights[0] & 255);
            }
        }
        GameCanvas.argCursor = savedArgCursor;
        GameCanvas.currentFont = savedFont;
        // The page is the last one when the start of the following entry equals the text length.
        if (GameCanvas.pageStarts[page + 1] == text.length()) {
            return true;
        }
        return false;
    }

    // Splits text into lines and pages; handles the %n, %i, %f, %p and %j markup codes.
    private static void layoutText(SpriteSet[] fonts, SpriteSet iconSet, String text, int start, int length, int maxWidth, int maxHeight, int lastPage) {
        // Breakpoint state: width, tallest font and argCursor as they stood at the last space,
        // restored when a line is closed early.
        int end = start + length;
        int widthAtSpace = 0;
        byte fontAtSpace = 0;
        byte argAtSpace = 0;
        // Font, palette and argCursor as they stood when the current line began; a line that
        // overflows the page opens the new page with these values.
        byte pageFont = GameCanvas.currentFont;
        byte pagePalette = GameCanvas.currentPalette;
        byte pageArgCursor = GameCanvas.argCursor;
        boolean lineDone = false;
        // A page opened by %j has no line yet when a later call resumes it.
        boolean firstLine = GameCanvas.pageFirstLines[GameCanvas.pageCount] == GameCanvas.lineCount;
        if (GameCanvas.lineCount == 0) {
            GameCanvas.lineWidths[0] = 0;
            GameCanvas.pageStarts[0] = 0;
            GameCanvas.pageFirstLines[0] = 0;
            GameCanvas.pageFonts[0] = pageFont;
            GameCanvas.pageArgCursors[0] = 0;
            GameCanvas.lineFonts[0] = pageFont;
            GameCanvas.pagePalettes[0] = pagePalette;
            firstLine = true;
        }
        for (int i = start; i < end; ++i) {
            char ch = text.charAt(i);
            // Characters above space are measured; space records a breakpoint and newline closes
            // the line. Every measured branch leaves the block with break measure, and the wrap
            // check follows it.
            if (ch > ' ') {
                measure: {
                    if (ch == '%') {
                        // The code letter after '%' is read by advancing i, so the pair counts as
                        // one step.
                        ch = text.charAt(++i);
                        if (ch == 'n') {
                            // %n measures the next number argument exactly as formatNumber will
                            // print it, including group separators.
                            int digits = GameCanvas.formatNumber(GameCanvas.numArgs[GameCanvas.argCursor], 10, -1);
                            for (int j = 0; j < digits; ++j) {
                                if (ch > '\u00ff') {
                                    GameCanvas.lineWidths[GameCanvas.lineCount] += 12;
                                } else {
                                    ch = (char)(SpriteSet.charMap[GameCanvas.numberChars[j]] & 255);
                                    int glyph = fonts[GameCanvas.currentFont].metrics[ch << 2] & 255;
                                    // Glyph width is the advance of the glyph chosen by
                                    // metrics[code * 4], minus metrics[code * 4 + 1], plus the
                                    // font's metrics[1]. That last term is added after every glyph
                                    // and taken off once when the line closes, so it only
                                    // separates glyphs: three glyphs of advance 6 with offset 0
                                    // and metrics[1] 1 measure 3 * 7 - 1 = 20.
                                    GameCanvas.lineWidths[GameCanvas.lineCount] += (fonts[GameCanvas.currentFont].advances[glyph] & 255) - fonts[GameCanvas.currentFont].metrics[(ch << 2) + 1] + fonts[GameCanvas.currentFont].metrics[1];
                                }
                            }
                            ++GameCanvas.argCursor;
                            break measure;
                        }
                        // %i takes the decimal digits that follow as the frame, up to a space,
                        // newline or text end; with none it takes the next number argument. "%i12
                        // " selects frame 12 and leaves argCursor unchanged.
                        if (ch == 'i') {
                            int frame;
                            if (i + 1 < end && text.charAt(i + 1) != '\n' && text.charAt(i + 1) != ' ') {
                                frame = text.charAt(++i) - 48;
                                while (i + 1 < end && text.charAt(i + 1) != '\n' && text.charAt(i + 1) != ' ') {
                                    frame = 10 * frame + (text.charAt(++i) - 48);
                                }
                            } else {
                                frame = GameCanvas.numArgs[GameCanvas.argCursor];
                                ++GameCanvas.argCursor;
                            }
                            // Missing icon sets and out-of-range frames add no width.
                            if (iconSet != null && frame < iconSet.frames.length) {
                                GameCanvas.lineWidths[GameCanvas.lineCount] += iconSet.frameWidth(frame) + fonts[GameCanvas.currentFont].metrics[1];
                            }
                            break measure;
                        }
                        // %f reads a decimal font number; lineFonts keeps the tallest font seen so
                        // far on the line, and the palette resets to 0 as drawFragment does.
                        if (ch == 'f') {
                            int font = text.charAt(++i) - 48;
                            while (i + 1 < end && text.charAt(i + 1) != '\n' && text.charAt(i + 1) != ' ') {
                                font = 10 * font + (text.charAt(++i) - 48);
                            }
                            if (font < fonts.length) {
                                if (fonts[font].heights[0] > fonts[GameCanvas.lineFonts[GameCanvas.lineCount]].heights[0]) {
                                    GameCanvas.lineFonts[GameCanvas.lineCount] = (byte)font;
                                }
                                GameCanvas.currentFont = (byte)font;
                                GameCanvas.currentPalette = 0;
                            }
                            // Skips the character that ends the number, normally the space, so it
                            // is not measured.
                            ++i;
                            break measure;
                        }
                        // %p takes a single digit and also skips the character after it; digits at
                        // or above the font's maxPalette are ignored.
                        if (ch == 'p') {
                            int palette = text.charAt(++i) - 48;
                            if (palette < fonts[GameCanvas.currentFont].maxPalette) {
                                GameCanvas.currentPalette = (byte)palette;
                            }
                            ++i;
                            break measure;
                        }
                        // %j forces a page break: the line closes at the code with the width and
                        // font saved at the last space, and its height is added to the page before
                        // a new page opens.
                        if (ch == 'j') {
                            ++i;
                            GameCanvas.charEnds[GameCanvas.lineCount] = i;
                            GameCanvas.lineWidths[GameCanvas.lineCount] = widthAtSpace;
                            GameCanvas.lineFonts[GameCanvas.lineCount] = fontAtSpace;
                            GameCanvas.argCursor = argAtSpace;
                            GameCanvas.lineWidths[GameCanvas.lineCount] -= fonts[GameCanvas.currentFont].metrics[1];
                            GameCanvas.pageHeights[GameCanvas.pageCount] += GameCanvas.lineGap + (fonts[GameCanvas.lineFonts[GameCanvas.lineCount]].heights[0] & 255);
                            // The new page's start, first line, argCursor, font and palette are
                            // recorded from the state after the code.
                            GameCanvas.nextPage();
                            GameCanvas.pageStarts[GameCanvas.pageCount] = GameCanvas.charEnds[GameCanvas.lineCount] + 1;
                            GameCanvas.pageFirstLines[GameCanvas.pageCount] = GameCanvas.lineCount + 1;
                            GameCanvas.pageArgCursors[GameCanvas.pageCount] = GameCanvas.argCursor;
                            GameCanvas.pageFonts[GameCanvas.pageCount] = GameCanvas.currentFont;
                            GameCanvas.pagePalettes[GameCanvas.pageCount] = GameCanvas.currentPalette;
                            firstLine = true;
                            // When text follows, the next line is opened at once, so a page begun
                            // by %j has a line before any character reaches it.
                            if (i < end - 1) {
                                GameCanvas.nextLine();
                                GameCanvas.lineWidths[GameCanvas.lineCount] = 0;
                                GameCanvas.lineFonts[GameCanvas.lineCount] = GameCanvas.currentFont;
                                // One before the page's start: drawWrapped resumes layout there.
                                GameCanvas.charEnds[GameCanvas.lineCount] = i;
                            }
                            // Layout stops as soon as a page past the requested one has opened;
                            // the rest is laid out on a later call.
                            if (lastPage < GameCanvas.pageCount) {
                                return;
                            }
                            pageFont = GameCanvas.currentFont;
                            pagePalette = GameCanvas.currentPalette;
                            pageArgCursor = GameCanvas.argCursor;
                            break measure;
                        }
                        // Unknown codes are skipped without width; only "%%" falls through and
                        // measures a literal '%'.
                        if (ch != '%') {
                            break measure;
                        }
                    }
                    // Characters above U+00FF are drawn by glyphFont at a fixed 12 pixels.
                    if (ch > '\u00ff') {
                        GameCanvas.lineWidths[GameCanvas.lineCount] += 12;
                    } else {
                        char glyphCode = (char)(SpriteSet.charMap[ch] & 255);
                        int glyph = fonts[GameCanvas.currentFont].metrics[glyphCode << 2] & 255;
                        GameCanvas.lineWidths[GameCanvas.lineCount] += (fonts[GameCanvas.currentFont].advances[glyph] & 255) - fonts[GameCanvas.currentFont].metrics[(glyphCode << 2) + 1] + fonts[GameCanvas.currentFont].metrics[1];
                    }
                }
                // Once the width passes maxWidth - 12, the line closes at character i: charEnds
                // excludes it, so it begins the next line, while the font and argCursor return to
                // their values at the last space. Example: with maxWidth 200 a line closes once
                // its width passes 188.
                char current;
                // Wrap unless the character is punctuation that must not start a line.
                if (GameCanvas.lineWidths[GameCanvas.lineCount] > maxWidth - 12 && (current = text.charAt(i)) != '\uff1f' && current != '\uff01' && current != '\uff1a' && current != '\u4f46' && current != '\u3002' && current != '\uff0c') {
                    char next = i + 1 < text.length() ? text.charAt(i + 1) : '\0';
                    // If the line closes on a %n code, i moves back two places so the next step of
                    // the loop lands on the '%' again and the whole number is measured for the new
                    // line.
                    if (text.charAt(i) == 'n' && i > 0 && text.charAt(i - 1) == '%') {
                        i -= 2;
                    }
                    // If the next character is one of these marks, the cut moves one character
                    // earlier so the mark does not stand first on the next line.
                    if (next > '\u00ff' && (next == '\u4f46' || next == '\uff01' || next == '\u3002' || next == '\uff1f' || next == '\uff1a')) {
                        --i;
                    }
                    GameCanvas.charEnds[GameCanvas.lineCount] = i;
                    GameCanvas.lineFonts[GameCanvas.lineCount] = fontAtSpace;
                    GameCanvas.argCursor = argAtSpace;
                    lineDone = true;
                }
            } else if (ch == ' ') {
                widthAtSpace = GameCanvas.lineWidths[GameCanvas.lineCount];
                fontAtSpace = GameCanvas.lineFonts[GameCanvas.lineCount];
                argAtSpace = GameCanvas.argCursor;
                GameCanvas.lineWidths[GameCanvas.lineCount] += (fonts[GameCanvas.currentFont].advances[0] & 255) + fonts[GameCanvas.currentFont].metrics[1];
            } else if (ch == '\n') {
                GameCanvas.charEnds[GameCanvas.lineCount] = i;
                lineDone = true;
            }
            // The last character of the range always closes the line, with charEnds at the range
            // end.
            if (i == end - 1) {
                GameCanvas.charEnds[GameCanvas.lineCount] = end;
                lineDone = true;
            }
            // Each closed line loses one trailing glyph gap before it is counted toward the page.
            if (lineDone) {
                GameCanvas.lineWidths[GameCanvas.lineCount] -= fonts[GameCanvas.currentFont].metrics[1];
                // The first line of a page sets the page's height and width outright.
                if (firstLine) {
                    GameCanvas.pageHeights[GameCanvas.pageCount] = fonts[GameCanvas.lineFonts[GameCanvas.lineCount]].heights[0] & 255;
                    GameCanvas.pageWidths[GameCanvas.pageCount] = GameCanvas.lineWidths[GameCanvas.lineCount];
                    firstLine = false;
                } else {
                    // A later line adds spacing and its tallest font's height, e.g. 2 + 12 = 14
                    // for a 12-pixel font with lineGap 2.
                    int lineHeight = GameCanvas.lineGap + (fonts[GameCanvas.lineFonts[GameCanvas.lineCount]].heights[0] & 255);
                    GameCanvas.pageHeights[GameCanvas.pageCount] += lineHeight;
                    // A line that would overflow the box opens a new page instead: its height
                    // comes off this page, and the new page starts one character after the
                    // previous line's end, holding only this line.
                    if (GameCanvas.pageHeights[GameCanvas.pageCount] > maxHeight) {
                        GameCanvas.pageHeights[GameCanvas.pageCount] -= lineHeight;
                        GameCanvas.nextPage();
                        GameCanvas.pageStarts[GameCanvas.pageCount] = GameCanvas.charEnds[GameCanvas.lineCount - 1] + 1;
                        GameCanvas.pageFirstLines[GameCanvas.pageCount] = GameCanvas.lineCount;
                        GameCanvas.pageHeights[GameCanvas.pageCount] = fonts[GameCanvas.lineFonts[GameCanvas.lineCount]].heights[0] & 255;
                        GameCanvas.pageWidths[GameCanvas.pageCount] = GameCanvas.lineWidths[GameCanvas.lineCount];
                        GameCanvas.pageArgCursors[GameCanvas.pageCount] = pageArgCursor;
                        GameCanvas.pageFonts[GameCanvas.pageCount] = pageFont;
                        GameCanvas.pagePalettes[GameCanvas.pageCount] = pagePalette;
                    } else if (GameCanvas.lineWidths[GameCanvas.lineCount] > GameCanvas.pageWidths[GameCanvas.pageCount]) {
                        GameCanvas.pageWidths[GameCanvas.pageCount] = GameCanvas.lineWidths[GameCanvas.lineCount];
                    }
                }
                // A new line is opened only when characters remain, so lineCount ends on the last
                // filled line.
                if (i < end - 1) {
                    GameCanvas.nextLine();
                    GameCanvas.lineWidths[GameCanvas.lineCount] = 0;
                    GameCanvas.lineFonts[GameCanvas.lineCount] = GameCanvas.currentFont;
                }
                if (lastPage < GameCanvas.pageCount) {
                    return;
                }
                // The state after this line becomes the start state of the next one.
                pageFont = GameCanvas.currentFont;
                pagePalette = GameCanvas.currentPalette;
                pageArgCursor = GameCanvas.argCursor;
                lineDone = false;
            }
        }
        // Writes the closing entry: a start equal to end and a first line one past the last, which
        // drawWrapped uses to bound the final page and to detect the end of the text.
        GameCanvas.nextPage();
        GameCanvas.pageStarts[GameCanvas.pageCount] = end;
        GameCanvas.pageFirstLines[GameCanvas.pageCount] = GameCanvas.lineCount + 1;
    }

    private static void drawFragment(Graphics graphics, SpriteSet[] fonts, SpriteSet iconSet, String text, int start, int length, int x, int y) {
        int penX = x;
        // Glyphs draw two pixels below y; the 12-pixel wide characters are drawn at y itself.
        int penY = y + 2;
        int end = start + length;
        for (int i = start; i < end; ++i) {
            char ch = text.charAt(i);
            // Wide characters are drawn through glyphFont at a fixed 12 pixels; with a null
            // Graphics they neither draw nor advance.
            if (ch > '\u00ff') {
                if (graphics != null) {
                    GameCanvas.drawChar(graphics, ch, penX, penY - 2);
                    penX += 12;
                }
                continue;
            }
            int advance;
            int spacing;
            if (ch > ' ') {
                if (ch == '%') {
                    char code = text.charAt(++i);
                    if (code == 'n') {
                        // The number is drawn two pixels to the right of the pen and consumes one
                        // argument, matching the width layoutText measured for it.
                        int digits = GameCanvas.formatNumber(GameCanvas.numArgs[GameCanvas.argCursor], 10, -1);
                        penX += 2;
                        for (int j = 0; j < digits; ++j) {
                            if (code > '\u00ff') {
                                GameCanvas.drawChar(graphics, code, penX, penY);
                                penX += 12;
                            } else {
                                code = (char)(SpriteSet.charMap[GameCanvas.numberChars[j]] & 255);
                                int glyph = fonts[GameCanvas.currentFont].metrics[code << 2] & 255;
                                if (graphics != null) {
                                    fonts[GameCanvas.currentFont].drawGlyph(graphics, 0, code, penX, penY, 0, 0, 0);
                                }
                                penX += (fonts[GameCanvas.currentFont].advances[glyph] & 255) - fonts[GameCanvas.currentFont].metrics[(code << 2) + 1] + fonts[GameCanvas.currentFont].metrics[1];
                            }
                        }
                        ++GameCanvas.argCursor;
                        continue;
                    }
                    // %v prints three number arguments as "a.b.c", consumes all three and advances
                    // a fixed 32 pixels whatever the text's width.
                    if (code == 'v') {
                        ++i;
                        String major = "" + GameCanvas.numArgs[GameCanvas.argCursor] + ".";
                        ++GameCanvas.argCursor;
                        String minor = major + GameCanvas.numArgs[GameCanvas.argCursor] + ".";
                        ++GameCanvas.argCursor;
                        String version = minor + GameCanvas.numArgs[GameCanvas.argCursor];
                        ++GameCanvas.argCursor;
                        fonts[GameCanvas.currentFont].drawString(graphics, version, penX, penY, 0);
                        penX += 32;
                        continue;
                    }
                    // Frame selection matches layoutText, so layout and drawing consume the same
                    // arguments.
                    if (code == 'i') {
                        int frame;
                        if (i + 1 < end && text.charAt(i + 1) != '\n' && text.charAt(i + 1) != ' ') {
                            frame = text.charAt(++i) - 48;
                            while (i + 1 < end && text.charAt(i + 1) != '\n' && text.charAt(i + 1) != ' ') {
                                frame = 10 * frame + (text.charAt(++i) - 48);
                            }
                        } else {
                            frame = GameCanvas.numArgs[GameCanvas.argCursor];
                            ++GameCanvas.argCursor;
                        }
                        // Missing icon sets and out-of-range frames are skipped with no advance.
                        if (iconSet == null || frame >= iconSet.frames.length) continue;
                        if (graphics != null) {
                            iconSet.drawFrame(graphics, frame, penX, penY, 0, 0, 0);
                        }
                        advance = iconSet.frameWidth(frame);
                        spacing = fonts[GameCanvas.currentFont].metrics[1];
                    } else {
                        // Switching font shifts penY by the difference in font heights, so glyphs
                        // of both fonts share a bottom line, and resets the new font to palette 0.
                        if (code == 'f') {
                            int font = text.charAt(++i) - 48;
                            while (i + 1 < end && text.charAt(i + 1) != '\n' && text.charAt(i + 1) != ' ') {
                                font = 10 * font + (text.charAt(++i) - 48);
                            }
                            if (font < fonts.length) {
                                // Example: going from a 12-pixel font to a 16-pixel font moves
                                // penY up by 4.
                                penY += (fonts[GameCanvas.currentFont].heights[0] & 255) - (fonts[font].heights[0] & 255);
                                GameCanvas.currentFont = (byte)font;
                                fonts[font].setPalette(0);
                            }
                            ++i;
                            continue;
                        }
                        // The palette digit is applied to the current font; the character after it
                        // is skipped as in layout.
                        if (code == 'p') {
                            int palette = text.charAt(++i) - 48;
                            if (palette < fonts[GameCanvas.currentFont].maxPalette) {
                                fonts[GameCanvas.currentFont].setPalette(palette);
                            }
                            ++i;
                            continue;
                        }
                        // %j only skips the character that follows; the break itself was made
                        // during layout.
                        if (code == 'j') {
                            ++i;
                            continue;
                        }
                        if (code != '%') {
                            // %@ draws glyph 127 of the current font and advances 20 pixels; any
                            // other unknown code draws nothing.
                            if (code == '@') {
                                ++i;
                                fonts[GameCanvas.currentFont].drawGlyph(graphics, 0, 127, penX, penY, 0, 0, 0);
                                penX += 20;
                            }
                            continue;
                        }
                        // Only "%%" reaches this point; it draws a literal '%'.
                        if (code > '\u00ff') {
                            GameCanvas.drawChar(graphics, code, penX, penY);
                            penX += 12;
                            continue;
                        }
                        char glyphCode = (char)(SpriteSet.charMap[code] & 255);
                        int glyph = fonts[GameCanvas.currentFont].metrics[glyphCode << 2] & 255;
                        if (graphics != null) {
                            fonts[GameCanvas.currentFont].drawGlyph(graphics, 0, glyphCode, penX, penY, 0, 0, 0);
                        }
                        advance = (fonts[GameCanvas.currentFont].advances[glyph] & 255) - fonts[GameCanvas.currentFont].metrics[(glyphCode << 2) + 1] + fonts[GameCanvas.currentFont].metrics[1];
                        spacing = 0;
                    }
                } else {
                    if (ch > '\u00ff') {
                        GameCanvas.drawChar(graphics, ch, penX, penY);
                        penX += 12;
                        continue;
                    }
                    char glyphCode = (char)(SpriteSet.charMap[ch] & 255);
                    int glyph = fonts[GameCanvas.currentFont].metrics[glyphCode << 2] & 255;
                    if (graphics != null) {
                        fonts[GameCanvas.currentFont].drawGlyph(graphics, 0, glyphCode, penX, penY, 0, 0, 0);
                    }
                    advance = (fonts[GameCanvas.currentFont].advances[glyph] & 255) - fonts[GameCanvas.currentFont].metrics[(glyphCode << 2) + 1] + fonts[GameCanvas.currentFont].metrics[1];
                    spacing = 0;
                }
            } else {
                // Control characters other than space draw nothing and do not move the pen.
                if (ch != ' ') continue;
                advance = (fonts[GameCanvas.currentFont].advances[0] & 255) + fonts[GameCanvas.currentFont].metrics[1];
                spacing = 0;
            }
            // Icons add metrics[1] separately as spacing; glyph advances already include it.
            penX += advance + spacing;
        }
    }

    private static void nextLine() {
        // Grows the three line arrays by 90 entries when full, copying the old contents, so very
        // long texts keep laying out.
        ++GameCanvas.lineCount;
        int capacity = GameCanvas.charEnds.length;
        if (GameCanvas.lineCount >= capacity) {
            System.out.println("STR TOOLS WARNING: carry buffer is too small");
            int[][] grown = new int[2][capacity + 90];
            byte[] grownFonts = new byte[capacity + 90];
            for (int i = 0; i < capacity; ++i) {
                grown[0][i] = GameCanvas.charEnds[i];
                grown[1][i] = GameCanvas.lineWidths[i];
                grownFonts[i] = GameCanvas.lineFonts[i];
            }
            GameCanvas.charEnds = null;
            GameCanvas.lineWidths = null;
            GameCanvas.lineFonts = null;
            GameCanvas.collectGarbage();
            GameCanvas.charEnds = grown[0];
            GameCanvas.lineWidths = grown[1];
            GameCanvas.lineFonts = grownFonts;
        }
    }

    private static void nextPage() {
        // Grows all seven page arrays together by 10 entries when full, keeping their indices
        // aligned.
        ++GameCanvas.pageCount;
        int capacity = GameCanvas.pageStarts.length;
        if (GameCanvas.pageCount >= capacity) {
            System.out.println("STR TOOLS WARNING: page buffer is too small");
            int[][] grown = new int[4][capacity + 10];
            byte[][] grownBytes = new byte[3][capacity + 10];
            for (int i = 0; i < capacity; ++i) {
                grown[0][i] = GameCanvas.pageStarts[i];
                grown[1][i] = GameCanvas.pageFirstLines[i];
                grown[2][i] = GameCanvas.pageHeights[i];
                grown[3][i] = GameCanvas.pageWidths[i];
                grownBytes[0][i] = GameCanvas.pageArgCursors[i];
                grownBytes[1][i] = GameCanvas.pageFonts[i];
                grownBytes[2][i] = GameCanvas.pagePalettes[i];
            }
            GameCanvas.pageStarts = null;
            GameCanvas.pageFirstLines = null;
            GameCanvas.pageHeights = null;
            GameCanvas.pageWidths = null;
            GameCanvas.pageArgCursors = null;
            GameCanvas.pageFonts = null;
            GameCanvas.pagePalettes = null;
            GameCanvas.collectGarbage();
            GameCanvas.pageStarts = grown[0];
            GameCanvas.pageFirstLines = grown[1];
            GameCanvas.pageHeights = grown[2];
            GameCanvas.pageWidths = grown[3];
            GameCanvas.pageArgCursors = grownBytes[0];
            GameCanvas.pageFonts = grownBytes[1];
            GameCanvas.pagePalettes = grownBytes[2];
        }
    }

    public static void drawStringAt(Graphics graphics, SpriteSet font, int blob, int index, int x, int y, int anchor) {
        int offset = GameCanvas.getBreakOffset(blob, index);
        int length = GameCanvas.getBreakLength(blob, index, offset);
        String text = GameCanvas.decodeUtf8(GameCanvas.blobs[blob], offset, length);
        // Resets the shared line state and marks the cached layout as stale, since drawTextBlock's
        // measuring overwrites lineWidths.
        GameCanvas.lineCount = 0;
        GameCanvas.argCursor = 0;
        GameCanvas.currentBlob = -1;
        GameCanvas.drawTextBlock(graphics, font, null, text, 0, text.length(), x, y, anchor);
    }

    public static void drawStringWith(Graphics graphics, SpriteSet font, SpriteSet iconSet, int blob, int index, int x, int y, int anchor) {
        int offset = GameCanvas.getBreakOffset(blob, index);
        int length = GameCanvas.getBreakLength(blob, index, offset);
        String text = GameCanvas.decodeUtf8(GameCanvas.blobs[blob], offset, length);
        GameCanvas.lineCount = 0;
        GameCanvas.argCursor = 0;
        GameCanvas.currentBlob = -1;
        GameCanvas.drawTextBlock(graphics, font, iconSet, text, 0, text.length(), x, y, anchor);
    }

    /**
     * Measures without drawing: lineWidths and SpriteSet.lineHeight are filled for maxLineWidth
     * and getLineHeight to read afterwards.
     */
    public static void layoutStringAt(SpriteSet font, SpriteSet iconSet, int blob, int index) {
        int offset = GameCanvas.getBreakOffset(blob, index);
        int length = GameCanvas.getBreakLength(blob, index, offset);
        String text = GameCanvas.decodeUtf8(GameCanvas.blobs[blob], offset, length);
        GameCanvas.lineCount = 0;
        GameCanvas.argCursor = 0;
        GameCanvas.currentBlob = -1;
        GameCanvas.measureText(font, iconSet, text, 0, text.length());
    }

    public static int maxLineWidth() {
        int widest = 0;
        int line = 0;
        while (line <= GameCanvas.lineCount) {
            if (GameCanvas.lineWidths[line] > widest) {
                widest = GameCanvas.lineWidths[line];
            }
            ++line;
        }
        return widest;
    }

    /**
     * Total height of the last text measured by measureText.
     */
    public static int getLineHeight() {
        return SpriteSet.lineHeight;
    }

    /**
     * Any failure, including a negative offset or length, yields an empty string.
     */
    private static String decodeUtf8(byte[] data, int offset, int length) {
        try {
            byte[] bytes = new byte[length];
            System.arraycopy(data, offset, bytes, 0, length);
            return new String(bytes, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }

    private static void drawChar(Graphics graphics, char c, int x, int y) {
        // Wide characters are drawn white, with an outline colour taken from the current palette.
        graphics.setColor(-1);
        OutlineEffect.outlineColor = GameCanvas.colorFor(GameCanvas.currentPalette);
        GameCanvas.glyphFont.drawChar(graphics, c, x, y);
    }

    /**
     * HCENTER, VCENTER, RIGHT and BOTTOM anchors need the text measured first, so measureText
     * fills lineWidths for every line before anything is drawn.
     */
    private static void drawTextBlock(Graphics graphics, SpriteSet font, SpriteSet iconSet, String text, int start, int length, int x, int y, int anchor) {
        int penX = x;
        // Line height starts at the font's height and grows when an icon on the line is taller.
        int lineHeight = font.heights[0] & 255;
        // Left and top anchors skip measuring and draw straight away.
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
            GameCanvas.measureText(font, iconSet, text, start, length);
            if ((anchor & Graphics.RIGHT) != 0) {
                penX -= GameCanvas.lineWidths[0];
            } else if ((anchor & Graphics.HCENTER) != 0) {
                penX -= GameCanvas.lineWidths[0] >> 1;
            }
            // Vertical anchors use the total height from measureText, so the whole block sits
            // above or around y.
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= SpriteSet.lineHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= SpriteSet.lineHeight >> 1;
            }
        }
        int line = 1;
        int penY = y + 2;
        int end = length;
        for (int i = 0; i < end; ++i) {
            char ch = text.charAt(i);
            if (ch > '\u00ff') {
                GameCanvas.drawChar(graphics, ch, penX, penY - 2);
                penX += 12;
                continue;
            }
            if (ch <= ' ') {
                if (ch == ' ') {
                    penX += (font.advances[0] & 255) + font.metrics[1];
                    continue;
                }
                // Each newline returns to x with that line's own alignment offset and moves down
                // by spacing plus the height of the line just finished.
                if (ch == '\n') {
                    penX = x;
                    if ((anchor & Graphics.RIGHT) != 0) {
                        penX -= GameCanvas.lineWidths[line];
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        penX -= GameCanvas.lineWidths[line] >> 1;
                    }
                    ++line;
                    penY += font.lineSpacing + lineHeight;
                    lineHeight = font.heights[0] & 255;
                }
                continue;
            }
            if (ch == '%') {
                char code = text.charAt(++i);
                if (code == 'n') {
                    // This method handles only %n, %i and %@; every other code is drawn as the
                    // glyph of its code letter.
                    int digits = GameCanvas.formatNumber(GameCanvas.numArgs[GameCanvas.argCursor], 10, -1);
                    for (int j = 0; j < digits; ++j) {
                        char glyphCode = (char)(SpriteSet.charMap[GameCanvas.numberChars[j]] & 255);
                        int glyph = font.metrics[glyphCode << 2] & 255;
                        font.drawGlyph(graphics, 0, glyphCode, penX, penY, 0, 0, 0);
                        penX += (font.advances[glyph] & 255) - font.metrics[(glyphCode << 2) + 1] + font.metrics[1];
                    }
                    ++GameCanvas.argCursor;
                    continue;
                }
                if (code == 'i') {
                    // Here %i always takes the next number argument; digits after the code are
                    // drawn as text.
                    int frame = GameCanvas.numArgs[GameCanvas.argCursor];
                    ++GameCanvas.argCursor;
                    if (iconSet != null && frame < iconSet.frames.length) {
                        iconSet.drawFrame(graphics, frame, penX, penY, 0, 0, 0);
                        penX += iconSet.frameWidth(frame) + font.metrics[1];
                        if (iconSet.frameHeight(frame) > lineHeight) {
                            lineHeight = iconSet.frameHeight(frame);
                        }
                    }
                    continue;
                }
                if (code == '@') {
                    font.drawGlyph(graphics, 0, 127, penX, penY, 0, 0, 0);
                    penX += 10;
                    continue;
                }
                ch = (char)(SpriteSet.charMap[code] & 255);
            } else {
                ch = (char)(SpriteSet.charMap[ch] & 255);
            }
            // Mapped codes of 255 and above are skipped.
            if (ch >= '\u00ff') continue;
            int glyph = font.metrics[ch << 2] & 255;
            font.drawGlyph(graphics, 0, ch, penX, penY, 0, 0, 0);
            penX += (font.advances[glyph] & 255) - font.metrics[(ch << 2) + 1] + font.metrics[1];
        }
    }

    private static void measureText(SpriteSet font, SpriteSet iconSet, String text, int start, int length) {
        // The total height starts at 12 for the first line; each newline adds spacing plus the
        // height of the line it closes, so two lines of a 12-pixel font with spacing 2 give 12 +
        // 14 = 26.
        SpriteSet.lineHeight = 12;
        int width = 0;
        int end = start + length;
        int lineHeight = 12;
        for (int i = start; i < end; ++i) {
            char ch = text.charAt(i);
            if (ch > ' ') {
                if (ch == '%') {
                    ch = text.charAt(++i);
                    if (ch == 'n') {
                        int digits = GameCanvas.formatNumber(GameCanvas.numArgs[GameCanvas.argCursor], 10, -1);
                        for (int j = 0; j < digits; ++j) {
                            char glyphCode = (char)(SpriteSet.charMap[GameCanvas.numberChars[j]] & 255);
                            int glyph = font.metrics[glyphCode << 2] & 255;
                            width += (font.advances[glyph] & 255) - font.metrics[(glyphCode << 2) + 1] + font.metrics[1];
                        }
                        ++GameCanvas.argCursor;
                        continue;
                    }
                    if (ch == 'i') {
                        int frame = GameCanvas.numArgs[GameCanvas.argCursor];
                        ++GameCanvas.argCursor;
                        if (iconSet != null && frame < iconSet.frames.length) {
                            width += iconSet.frameWidth(frame) + font.metrics[1];
                        }
                        // A taller icon raises the current line's height, counted when its newline
                        // arrives.
                        if (iconSet != null && iconSet.frameHeight(frame) > lineHeight) {
                            lineHeight = iconSet.frameHeight(frame);
                        }
                        continue;
                    }
                    if (ch < '\u00ff') {
                        ch = (char)(SpriteSet.charMap[ch] & 255);
                    }
                } else if (ch < '\u00ff') {
                    ch = (char)(SpriteSet.charMap[ch] & 255);
                }
                if (ch > '\u00ff') {
                    width += 12;
                    continue;
                }
                int glyph = font.metrics[ch << 2] & 255;
                width += (font.advances[glyph] & 255) - font.metrics[(ch << 2) + 1] + font.metrics[1];
            } else {
                if (ch != ' ') {
                    if (ch == '\n') {
                        // Lines close only at newlines; no wrapping happens here.
                        GameCanvas.lineWidths[GameCanvas.lineCount] = width - font.metrics[1];
                        GameCanvas.nextLine();
                        width = 0;
                        SpriteSet.lineHeight += font.lineSpacing + lineHeight;
                        lineHeight = font.heights[0] & 255;
                    }
                    continue;
                }
                width += (font.advances[0] & 255) + font.metrics[1];
            }
        }
        // The last line's width is written without a newline.
        GameCanvas.lineWidths[GameCanvas.lineCount] = width - font.metrics[1];
        // argCursor returns to 0 so drawTextBlock replays the same arguments from the first.
        GameCanvas.argCursor = 0;
    }

    // Writes the digits of value into numberChars with locale group separators; returns the character count.
    private static int formatNumber(int value, int radix, int digits) {
        // With digits below 0, the digit count is derived, adding one separator for each completed
        // group of three that still has digits above it. 1234567 gives 7 digits and 2 separators;
        // 0 is forced to 1 digit; a negative value gives 0 digits and so prints nothing.
        int separators = 0;
        if (digits < 0) {
            int rest = value;
            digits = 0;
            while (rest >= 1) {
                rest /= radix;
                ++digits;
                if (digits % 3 == 0 && rest >= 1) {
                    ++separators;
                }
            }
            if (value == 0) {
                digits = 1;
            }
        }
        // When the locale's separator byte is 32, four-digit numbers are not grouped, so 1234
        // gives four characters.
        if (GameCanvas.groupSeparators[GameData.locale] == 32 && digits == 4) {
            separators = 0;
        }
        int separatorsLeft = separators;
        int position = digits;
        // Fills from the least significant digit backwards, inserting a separator after every
        // third digit from the right: 1234567 becomes digit, separator, three digits, separator,
        // three digits, nine bytes in all.
        while (position != 0) {
            GameCanvas.numberChars[position - 1 + separatorsLeft] = GameCanvas.digitChars[value % radix];
            if ((digits - position + 1) % 3 == 0 && position > 1 && separatorsLeft > 0) {
                GameCanvas.numberChars[position - 1 + --separatorsLeft] = GameCanvas.groupSeparators[GameData.locale];
            }
            --position;
            value /= radix;
        }
        // The returned count is how many bytes of numberChars are valid.
        return digits + separators;
    }

    public static void openResource(String name) {
        // Only one pack is open at a time; opening another closes the previous one.
        GameCanvas.closeResource();
        try {
            GameCanvas.resourceStream = new DataInputStream(name.getClass().getResourceAsStream(name));
            // Header: a single count byte, then that many little-endian 32-bit offsets; the stream
            // is left at the first data byte, which corresponds to offsets[0].
            GameCanvas.resourceCount = GameCanvas.resourceStream.read();
            GameCanvas.resourceOffsets = new int[GameCanvas.resourceCount];
            for (int i = 0; i < GameCanvas.resourceCount; ++i) {
                GameCanvas.resourceOffsets[i] = GameCanvas.resourceStream.read() & 255;
                GameCanvas.resourceOffsets[i] = GameCanvas.resourceOffsets[i] | (GameCanvas.resourceStream.read() & 255) << 8;
                GameCanvas.resourceOffsets[i] = GameCanvas.resourceOffsets[i] | (GameCanvas.resourceStream.read() & 255) << 16;
                GameCanvas.resourceOffsets[i] = GameCanvas.resourceOffsets[i] | (GameCanvas.resourceStream.read() & 255) << 24;
            }
            GameCanvas.resourceNext = 0;
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    public static byte[] readResourceEntry(int index) {
        byte[] data = null;
        // Entry i spans offsets[i] to offsets[i + 1], so the last offset only ends the final entry
        // and count - 1 entries can be read. Empty entries return null.
        if (index < 0 || index >= GameCanvas.resourceCount - 1) {
            return null;
        }
        int size = GameCanvas.resourceOffsets[index + 1] - GameCanvas.resourceOffsets[index];
        if (size == 0) {
            return null;
        }
        try {
            // The stream only moves forward: an entry before resourceNext returns null, and
            // reading it again needs openResource.
            if (index < GameCanvas.resourceNext) {
                return null;
            }
            // Skips from the current entry's offset to the wanted one. With offsets {0, 10, 25},
            // reading entry 1 straight after opening skips 10 bytes and reads 15.
            int skip = GameCanvas.resourceOffsets[index] - GameCanvas.resourceOffsets[GameCanvas.resourceNext];
            if (skip > 0) {
                GameCanvas.resourceStream.skipBytes(skip);
            }
            data = new byte[size];
            GameCanvas.resourceStream.readFully(data);
            GameCanvas.resourceNext = index + 1;
            return data;
        }
        catch (Exception e) {
            return data;
        }
    }

    public static void closeResource() {
        // Offsets are dropped even when closing the stream fails, so readResourceEntry returns
        // null afterwards.
        if (GameCanvas.resourceStream != null) {
            try {
                GameCanvas.resourceStream.close();
                GameCanvas.resourceStream = null;
            }
            catch (Exception e) {}
        }
        GameCanvas.resourceOffsets = null;
        GameCanvas.resourceCount = 0;
    }

    public static boolean isResourceClosed() {
        if (GameCanvas.resourceStream == null) {
            return true;
        }
        return false;
    }

    /**
     * Records are added only to an empty store; a new store numbers them from 1, giving IDs 1 to
     * count.
     */
    private static void ensureRecords(int count) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("a", true);
            if (recordStore.getNumRecords() == 0) {
                int i = 0;
                while (i < count) {
                    recordStore.addRecord(emptyRecord, 0, 1);
                    ++i;
                }
            }
        }
        catch (Exception e) {
            return;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Any failure, including an absent record, returns null; the store is closed on every path.
     */
    private static byte[] readRecord(int recordId) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore("a", true);
            data = recordStore.getRecord(recordId);
        }
        catch (Exception e) {
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {}
            }
        }
        return data;
    }

    /**
     * setRecord replaces an existing record, so initSaveStore must have run first; failures are
     * dropped without notice.
     */
    private static void writeRecord(int recordId, byte[] data) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("a", true);
            recordStore.setRecord(recordId, data, 0, data.length);
        }
        catch (Exception e) {
            return;
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Exception e) {}
            }
        }
    }

    public static void initSaveStore() {
        GameCanvas.ensureRecords(2);
    }

    /**
     * Any readable record 1 counts, including the one-byte placeholder from ensureRecords.
     */
    public static boolean hasSave() {
        byte[] data = GameCanvas.readRecord(1);
        if (data != null) {
            return true;
        }
        return false;
    }

    /**
     * Reads the layout saveSettings writes: byte 0 unused, bytes 1 to 3 the three flags, then the
     * level flags row by row.
     */
    public static void loadSettings() {
        byte[] data = GameCanvas.readRecord(1);
        GameCanvas.savedState = data[1];
        GameCanvas.hasSavedGame = data[2];
        GameCanvas.savedOption = data[3];
        int pos = 4;
        int page = 0;
        while (page < GameData.levelFlags.length) {
            for (int level = 0; level < GameData.levelFlags[page].length; ++level) {
                GameData.levelFlags[page][level] = data[pos++];
            }
            ++page;
        }
    }

    public static void saveSettings() {
        int total = 0;
        for (int page = 0; page < GameData.levelFlags.length; ++page) {
            total += GameData.levelFlags[page].length;
        }
        // Byte 0 stays zero; the level flags follow the three settings bytes in row order.
        byte[] data = new byte[4 + total];
        data[1] = GameCanvas.savedState;
        data[2] = GameCanvas.hasSavedGame;
        data[3] = GameCanvas.savedOption;
        int pos = 4;
        int page = 0;
        while (page < GameData.levelFlags.length) {
            for (int level = 0; level < GameData.levelFlags[page].length; ++level) {
                data[pos++] = GameData.levelFlags[page][level];
            }
            ++page;
        }
        GameCanvas.writeRecord(1, data);
    }

    /**
     * Reads back saveProgress's layout in the same order: the high scores, the stats row by row,
     * then elements 1 and 16 of each slot entry, all as little-endian ints.
     */
    public static void loadProgress() {
        int pos = 0;
        if (GameData.highScores == null || GameData.stats == null || GameData.slots == null) {
            return;
        }
        int scoreCount = GameData.highScores.length;
        byte[] data = GameCanvas.readRecord(2);
        int i = 0;
        while (i < scoreCount) {
            GameData.highScores[i] = GameCanvas.readIntLE(data, pos);
            pos += 4;
            ++i;
        }
        int row = 0;
        while (row < GameData.stats.length) {
            for (int col = 0; col < GameData.stats[row].length; ++col) {
                GameData.stats[row][col] = GameCanvas.readIntLE(data, pos);
                pos += 4;
            }
            ++row;
        }
        row = 0;
        while (row < GameData.slots.length) {
            for (int col = 0; col < GameData.slots[row].length; ++col) {
                GameData.slots[row][col][1] = GameCanvas.readIntLE(data, pos);
                pos += 4;
                GameData.slots[row][col][16] = GameCanvas.readIntLE(data, pos);
                pos += 4;
            }
            ++row;
        }
    }

    public static void saveProgress() {
        int statCount = 0;
        int slotValueCount = 0;
        int pos = 0;
        if (GameData.highScores == null || GameData.stats == null || GameData.slots == null) {
            return;
        }
        int scoreCount = GameData.highScores.length;
        int row = 0;
        while (row < GameData.stats.length) {
            statCount += GameData.stats[row].length;
            ++row;
        }
        int col;
        row = 0;
        while (row < GameData.slots.length) {
            col = 0;
            while (col < GameData.slots[row].length) {
                slotValueCount += 2;
                ++col;
            }
            ++row;
        }
        // Four bytes per value; each slot entry contributes two values.
        byte[] data = new byte[4 * (scoreCount + statCount + slotValueCount)];
        row = 0;
        while (row < GameData.highScores.length) {
            pos = GameCanvas.writeIntLE(data, pos, GameData.highScores[row]);
            ++row;
        }
        row = 0;
        while (row < GameData.stats.length) {
            col = 0;
            while (col < GameData.stats[row].length) {
                pos = GameCanvas.writeIntLE(data, pos, GameData.stats[row][col]);
                ++col;
            }
            ++row;
        }
        row = 0;
        while (row < GameData.slots.length) {
            col = 0;
            while (col < GameData.slots[row].length) {
                pos = GameCanvas.writeIntLE(data, pos, GameData.slots[row][col][1]);
                pos = GameCanvas.writeIntLE(data, pos, GameData.slots[row][col][16]);
                ++col;
            }
            ++row;
        }
        GameCanvas.writeRecord(2, data);
    }

    public static void pushScreen() {
        // When full, the oldest level is dropped by shifting the rest down, and stackTop stays at
        // 7.
        if (GameCanvas.stackTop < 7) {
            ++GameCanvas.stackTop;
        } else {
            int i = 1;
            while (i < 8) {
                GameCanvas.screenStack[i - 1] = GameCanvas.screenStack[i];
                GameCanvas.menuStack[i - 1] = GameCanvas.menuStack[i];
                GameCanvas.cursorStack[i - 1] = GameCanvas.cursorStack[i];
                ++i;
            }
        }
        GameCanvas.screenStack[GameCanvas.stackTop] = GameCanvas.screenState;
        GameCanvas.menuStack[GameCanvas.stackTop] = GameCanvas.currentMenu;
        GameCanvas.cursorStack[GameCanvas.stackTop] = GameCanvas.menuCursor;
        // The cursor resets for the next screen; pushMenu then sets it to the first item.
        GameCanvas.menuCursor = 1;
    }

    /**
     * Needs an earlier pushScreen, with stackTop at 0 or more; the saved cursor goes through
     * setMenu, which may move it off a blocked item.
     */
    public static void popScreen() {
        GameCanvas.screenState = GameCanvas.screenStack[GameCanvas.stackTop];
        GameCanvas.setMenu(GameCanvas.menuStack[GameCanvas.stackTop], GameCanvas.cursorStack[GameCanvas.stackTop]);
        --GameCanvas.stackTop;
    }

    public static void resetStack() {
        GameCanvas.stackTop = -1;
    }

    public static void setMenu(int menu, int cursor) {
        // With a saved game, menu 0 is always replaced by menu 14.
        if (menu == 0 && GameCanvas.hasSavedGame == 1) {
            menu = 14;
        }
        GameCanvas.currentMenu = menu;
        GameCanvas.menuCursor = cursor;
        GameCanvas.menuItems = GameCanvas.menus[menu];
        GameCanvas.visibleItemCount = 0;
        GameCanvas.selectableItemCount = 0;
        // Items sit at index 2 to length - 3; index 0 is the string blob, index 1 the title, the
        // last two the soft key actions.
        int i = 2;
        while (i <= GameCanvas.menuItems.length - 3) {
            if ((GameCanvas.menuItems[i] & 131072) == 0) {
                ++GameCanvas.visibleItemCount;
                if ((GameCanvas.menuItems[i] & 65536) == 0) {
                    ++GameCanvas.selectableItemCount;
                }
            }
            ++i;
        }
        // The cursor moves forward, wrapping to the first item, until it rests on an item without
        // the 131072 and 65536 bits; the count guard keeps this loop from running forever.
        if (GameCanvas.selectableItemCount > 0) {
            while ((GameCanvas.menuItems[GameCanvas.menuCursor] & 196608) != 0) {
                ++GameCanvas.menuCursor;
                if (GameCanvas.menuCursor <= GameCanvas.menuItems.length - 3) continue;
                GameCanvas.menuCursor = 2;
            }
        }
    }

    public static void pushMenu(int menu) {
        GameCanvas.pushScreen();
        GameCanvas.setMenu(menu, 2);
        GameData.dirty = true;
    }

    public static void handleInput() {
        int action;
        // Dialog 56 answers by soft key alone: bit 65536 means action 54 and bit 32768 action 55.
        if (GameCanvas.screenState == 11 && GameCanvas.dialogId == 56) {
            if ((GameCanvas.pressedKeys & 65536) != 0) {
                action = 54;
            } else {
                if ((GameCanvas.pressedKeys & 32768) == 0) {
                    return;
                }
                action = 55;
            }
        } else {
            if (GameCanvas.selectableItemCount > 0) {
                // Bit 1028 is NUM2 or code 1; the cursor moves up, wrapping from the first item to
                // the last and skipping blocked items. In menu 1, of length 8, moving up from item
                // 2 goes to item 5.
                if ((GameCanvas.pressedKeys & 1028) != 0) {
                    do {
                        if (--GameCanvas.menuCursor > 1) continue;
                        GameCanvas.menuCursor = GameCanvas.menuItems.length - 3;
                    } while ((GameCanvas.menuItems[GameCanvas.menuCursor] & 196608) != 0);
                    GameData.dirty = true;
                } else if ((GameCanvas.pressedKeys & 2304) != 0) {
                    do {
                        if (++GameCanvas.menuCursor <= GameCanvas.menuItems.length - 3) continue;
                        GameCanvas.menuCursor = 2;
                    } while ((GameCanvas.menuItems[GameCanvas.menuCursor] & 196608) != 0);
                    GameData.dirty = true;
                }
            }
            // A soft key whose slot holds -1 does nothing.
            if ((GameCanvas.pressedKeys & 32768) != 0) {
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == -1) {
                    return;
                }
                action = GameCanvas.menuItems[GameCanvas.menuItems.length - 2];
            } else if ((GameCanvas.pressedKeys & 65536) != 0) {
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == -1) {
                    return;
                }
                action = GameCanvas.menuItems[GameCanvas.menuItems.length - 1];
            } else {
                // Bit 16416 is NUM5 or code 5 and triggers the item under the cursor.
                if ((GameCanvas.pressedKeys & 16416) == 0 || GameCanvas.selectableItemCount <= 0) {
                    return;
                }
                action = GameCanvas.menuItems[GameCanvas.menuCursor];
            }
        }
        GameCanvas.dispatchAction(action);
    }

    private static void dispatchAction(int action) {
        // Items with bit 65536 do nothing, and the low 16 bits give the action id.
        if ((action & 65536) != 0) {
            return;
        }
        int id = action & 65535;
        int screen;
        switch (id) {
            case 1: {
                screen = 3;
                break;
            }
            case 2: {
                // Starting over with a saved game asks first through dialog 59; otherwise screen 3
                // opens at once.
                if (GameCanvas.hasSavedGame == 1) {
                    GameCanvas.showDialog(59, 1);
                    return;
                }
                screen = 3;
                break;
            }
            case 3: {
                GameCanvas.pushMenu(1);
                return;
            }
            case 4: {
                GameCanvas.pushMenu(11);
                return;
            }
            case 5: {
                GameCanvas.pushMenu(7);
                // Text screens start at their first page.
                GameCanvas.textPage = 0;
                GameCanvas.textFinished = false;
                return;
            }
            // Action 6 constructs a UrlLauncher with a fixed address and leaves the menu as it is.
            case 6: {
                new UrlLauncher("http://portal.example/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                return;
            }
            case 7: {
                GameCanvas.pushMenu(8);
                GameCanvas.textPage = 0;
                GameCanvas.textFinished = false;
                return;
            }
            case 8: {
                GameCanvas.showDialog(57, 1);
                return;
            }
            case 10: {
                // Action 10 runs the item under the cursor, letting a soft key act as select.
                GameCanvas.dispatchAction(GameCanvas.menuItems[GameCanvas.menuCursor]);
                return;
            }
            case 11: {
                // Pages forward, and after the last page, which drawTextScreen marks by setting
                // textFinished, goes back to page 0.
                GameCanvas.textPage = GameCanvas.textFinished ? 0 : GameCanvas.textPage + 1;
                GameData.dirty = true;
                return;
            }
            case 12: {
                GameCanvas.popScreen();
                GameData.dirty = true;
                return;
            }
            // Returns to play: pops the pause menu, sets state 4 and marks the current entry as
            // running.
            case 14: {
                GameCanvas.popScreen();
                GameCanvas.screenState = 4;
                GameData.dirty = true;
                GameData.entries[GameData.slot].running = true;
                GameData.setActive(true);
                return;
            }
            case 15: {
                GameCanvas.showDialog(66, 1);
                return;
            }
            case 17: 
            case 18: 
            case 19: 
            case 20: {
                // Ids 17 to 20 pick page 0 to 3 and open menus 2 to 5: id 19 sets page 2 and opens
                // menu 4.
                GameData.page = id - 17;
                GameCanvas.pushMenu(2 + (id - 17));
                return;
            }
            case 22: 
            case 23: 
            case 24: 
            case 25: 
            case 26: 
            case 27: 
            case 28: 
            case 29: 
            case 30: 
            case 31: 
            case 32: 
            case 33: 
            case 34: 
            case 35: 
            case 36: 
            case 37: 
            case 38: 
            case 39: 
            case 40: 
            case 41: 
            case 42: 
            case 43: 
            case 44: 
            case 45: 
            case 46: 
            case 47: 
            case 48: 
            case 49: 
            case 50: 
            case 51: 
            case 52: 
            case 53: {
                // The level index is the cursor position minus 2, not the id; it is playable only
                // when its flag is 1 or the cheat is on.
                if (GameData.levelFlags[GameData.page][GameCanvas.menuCursor - 2] != 1 && !GameCanvas.cheatUnlocked) {
                    return;
                }
                GameData.setLevel(-1);
                GameData.openLevel(2, 0);
                GameData.slot = GameCanvas.menuCursor - 2;
                GameData.resetLevel();
                GameCanvas.pushScreen();
                // A pushed screen lets the level return here; state 99 then opens through
                // GameData.openScreen below.
                screen = 99;
                break;
            }
            case 54: {
                // Action 54 is the first dialog answer, handled per dialog.
                switch (GameCanvas.dialogId) {
                    case 56: {
                        GameData.soundOn = true;
                        // Writes 67 or 68 into the same seven fixed slots used by actions 67 and
                        // 68, so those menus offer the opposite toggle next time.
                        GameCanvas.menus[6][5] = 67;
                        GameCanvas.menus[11][2] = 67;
                        GameCanvas.menus[10][4] = 67;
                        GameCanvas.menus[0][5] = 67;
                        GameCanvas.menus[15][6] = 67;
                        GameCanvas.menus[14][6] = 67;
                        GameCanvas.menus[16][7] = 67;
                        GameData.openMainMenu();
                        GameCanvas.screenState = 1;
                        GameData.dirty = true;
                        GameData.playSound(1);
                        return;
                    }
                    case 57: {
                        // Dialog 57 stops play and sound and moves to state 16, which run does not
                        // treat as the exit state 5.
                        GameData.stop();
                        GameData.enableInput();
                        GameData.stopSound();
                        GameCanvas.screenState = 16;
                        return;
                    }
                    case 58: {
                        GameData.stop();
                        GameData.openMenu(0);
                        GameData.openScreen(1);
                        GameData.enableInput();
                        return;
                    }
                    case 59: {
                        GameCanvas.hasSavedGame = 0;
                        GameCanvas.savedState = 0;
                        GameData.openScreen(3);
                        return;
                    }
                    case 66: {
                        GameData.restartLevel();
                        return;
                    }
                    // Dialog 80 clears the screen stack before going back and saving.
                    case 80: {
                        GameCanvas.resetStack();
                        GameData.setPage(GameData.page, GameData.lastIndex);
                        GameData.resetLevel();
                        GameData.back();
                        GameData.save();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 55: {
                switch (GameCanvas.dialogId) {
                    case 56: {
                        GameData.soundOn = false;
                        GameCanvas.menus[6][5] = 68;
                        GameCanvas.menus[11][2] = 68;
                        GameCanvas.menus[10][4] = 68;
                        GameCanvas.menus[0][5] = 68;
                        GameCanvas.menus[15][6] = 68;
                        GameCanvas.menus[14][6] = 68;
                        GameCanvas.menus[16][7] = 68;
                        GameData.openMainMenu();
                        GameCanvas.screenState = 1;
                        GameData.dirty = true;
                        GameData.playSound(1);
                        break;
                    }
                    case 57: 
                    case 58: 
                    case 59: 
                    case 66: {
                        // These dialogs close by restoring the state and menu recorded in
                        // showDialog, with the cursor on the first item.
                        GameCanvas.screenState = GameCanvas.dialogReturnState;
                        GameCanvas.setMenu(GameCanvas.dialogReturnMenu, 2);
                        break;
                    }
                    case 80: {
                        GameData.playNextLevel();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                GameData.dirty = true;
                return;
            }
            case 65: {
                GameCanvas.showDialog(58, 1);
                return;
            }
            // Actions 67 and 68 flip between each other in the same slots; 67 turns sound off and
            // 68 turns it on and plays sound 5.
            case 67: {
                GameCanvas.menus[6][5] = 68;
                GameCanvas.menus[11][2] = 68;
                GameCanvas.menus[10][4] = 68;
                GameCanvas.menus[0][5] = 68;
                GameCanvas.menus[15][6] = 68;
                GameCanvas.menus[14][6] = 68;
                GameCanvas.menus[16][7] = 68;
                GameData.stopSound();
                GameData.soundOn = false;
                GameData.dirty = true;
                return;
            }
            case 68: {
                GameCanvas.menus[6][5] = 67;
                GameCanvas.menus[11][2] = 67;
                GameCanvas.menus[10][4] = 67;
                GameCanvas.menus[0][5] = 67;
                GameCanvas.menus[15][6] = 67;
                GameCanvas.menus[14][6] = 67;
                GameCanvas.menus[16][7] = 67;
                GameData.soundOn = true;
                GameData.playSound(5);
                GameData.dirty = true;
                return;
            }
            default: {
                return;
            }
        }
        // Only the cases that break out of the switch reach this.
        GameData.openScreen(screen);
    }

    /**
     * Centres the menu between the header's bottom and y = 302: a 60-pixel header gives 60 + 242 /
     * 2 = 181.
     */
    public static void drawMenuBelowHeader(Graphics graphics, SpriteSet font) {
        int headerHeight = GameData.measure(GameData.images[11], 0) + GameData.measure(GameData.images[11], 1);
        GameCanvas.drawMenu(graphics, font, headerHeight + (302 - headerHeight >> 1));
    }

    public static void drawMenu(Graphics graphics, SpriteSet font, int centerY) {
        // Menus always use spacing 2; the font's own spacing is restored at the end.
        int savedSpacing = font.lineSpacing;
        font.lineSpacing = 2;
        int itemHeight = font.heights[0] & 255;
        int spacing = font.lineSpacing;
        // Item count is length - 4, with one more gap than items: menu 1, with four items 14 high,
        // gives 4 * 14 + 2 * 5 = 66.
        int totalHeight = (GameCanvas.menuItems.length - 4) * itemHeight + spacing * (GameCanvas.menuItems.length - 3);
        int top = centerY - (totalHeight >> 1);
        // Backgrounds and titles are drawn only on dirty frames; otherwise only palettes are set.
        if (GameData.dirty) {
            font.setPalette(0);
            if (GameCanvas.menuItems[1] > -1 && GameData.images[11] != null) {
                int titleY = GameData.measure(GameData.images[11], 0);
                GameData.fonts[2].setPalette(0);
                GameCanvas.drawStringAt(graphics, GameData.fonts[2], GameCanvas.menuItems[0], GameCanvas.menuItems[1], 120, titleY, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (GameCanvas.screenState != 11 && GameCanvas.currentMenu != 7) {
                GameCanvas.screenGraphics.setColor(3355443);
                GameCanvas.screenGraphics.fillRect(0, top, 240, totalHeight);
            }
        }
        int itemY = top + spacing;
        int item = 2;
        while (item < GameCanvas.menuItems.length - 2) {
            // Item id 6 uses palette 2 except under the cursor, where palette 1 wins.
            if (GameCanvas.menuItems[item] == 6) {
                font.setPalette(2);
            }
            if (item == GameCanvas.menuCursor) {
                font.setPalette(1);
            } else if (GameCanvas.menuItems[item] != 6) {
                font.setPalette(0);
            }
            if (GameData.dirty) {
                if (item == GameCanvas.menuCursor) {
                    graphics.setColor(16766472);
                    graphics.fillRect(0, itemY - 1 - 3, 240, itemHeight + 2);
                }
                // In the level menus 2 to 5, items whose flag is 0 show string 78 of blob 0 unless
                // the cheat is on.
                if (GameCanvas.currentMenu >= 2 && GameCanvas.currentMenu <= 5 && !GameCanvas.cheatUnlocked && GameData.levelFlags[GameData.page][item - 2] == 0) {
                    GameCanvas.drawStringAt(GameCanvas.screenGraphics, font, 0, 78, 120, itemY - 3, Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameCanvas.drawStringAt(GameCanvas.screenGraphics, font, GameCanvas.menuItems[0], GameCanvas.menuItems[item], 120, itemY, Graphics.TOP | Graphics.HCENTER);
                }
            }
            // maxLineWidth reads the widths just measured by drawStringAt for this item. The anchor
            // includes HCENTER, so the arrows bracket the item's own text. This must stay right
            // after that draw.
            if (GameData.dirty && item == GameCanvas.menuCursor) {
                int lineHeight = GameCanvas.getLineHeight();
                int lineWidth = GameCanvas.maxLineWidth();
                // Arrows sit a quarter of their width outside the text: text 60 wide with arrows 8
                // wide gives x = 80 on the left and x = 152 on the right.
                int leftX = 120 - (lineWidth >> 1) - GameData.images[12].frameWidth(5) - (GameData.images[12].frameWidth(5) >> 2);
                int arrowY = itemY + (lineHeight >> 1) - (GameData.images[12].frameHeight(5) >> 1);
                GameData.images[12].drawFrame(GameCanvas.screenGraphics, 5, leftX, arrowY, 0, 0, 0);
                int rightX = 120 + (lineWidth >> 1) + (GameData.images[12].frameWidth(5) >> 2);
                GameData.images[12].drawFrame(GameCanvas.screenGraphics, 5, rightX, arrowY, 0, 0, 0);
            }
            itemY += itemHeight + spacing;
            ++item;
        }
        if (GameData.dirty) {
            // Resets any clip left by drawDialog before the soft key icons at the bottom.
            graphics.setClip(0, 0, 240, 320);
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] > -1) {
                // On text screens, frame 3 shows only while there is another page to go to or a
                // return to page 0.
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 11) {
                    if (GameCanvas.textPage > 0 || !GameCanvas.textFinished) {
                        GameCanvas.drawIcon(GameCanvas.screenGraphics, 12, 3, 1);
                    }
                } else if (GameCanvas.currentMenu < 2 || GameCanvas.currentMenu > 5 || GameCanvas.cheatUnlocked || GameData.levelFlags[GameData.page][GameCanvas.menuCursor - 2] != 0) {
                    GameCanvas.drawIcon(GameCanvas.screenGraphics, 12, 1, 1);
                }
            }
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] > -1) {
                GameCanvas.drawIcon(GameCanvas.screenGraphics, 12, 0, 0);
            }
        }
        font.lineSpacing = savedSpacing;
    }

    /**
     * Title and text are laid out below the header; index 0 gets the three version numbers as
     * arguments.
     */
    public static void drawTextScreen(Graphics graphics, SpriteSet[] fonts, int font, boolean fullScreen, int blob, int index) {
        int top = 0;
        if (fullScreen) {
            GameCanvas.screenGraphics.setColor(7266);
            GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
            GameCanvas.screenGraphics.setColor(15490);
            GameCanvas.screenGraphics.fillRect(10, 5, 220, 292);
            // With a title the text starts below it: a 16-pixel title font gives top = 36 and a
            // text box 320 - 36 - 28 = 256 high.
            top += 10;
            if (GameCanvas.menuItems[1] > -1) {
                GameData.fonts[2].setPalette(0);
                GameCanvas.drawStringAt(graphics, GameData.fonts[2], GameCanvas.menuItems[0], GameCanvas.menuItems[1], 120, 10, Graphics.HCENTER);
                top = 10 + ((GameData.fonts[2].heights[0] & 255) + 10);
            }
        } else {
            top = GameData.measure(GameData.images[11], 0) + GameData.measure(GameData.images[11], 1) + 10;
        }
        if (index == 0) {
            GameCanvas.setNumArg(0, GameCanvas.versionDigits[0]);
            GameCanvas.setNumArg(1, GameCanvas.versionDigits[1]);
            GameCanvas.setNumArg(2, GameCanvas.versionDigits[2]);
        }
        // textFinished tells action 11 whether to move on or return to page 0, and drawMenu
        // whether to show the paging icon.
        GameCanvas.textFinished = GameCanvas.drawText(graphics, fonts, null, blob, index, font, 20, top, 200, 320 - top - 28, GameCanvas.textPage, Graphics.HCENTER);
    }

    /**
     * Side 0 aligns the frame to the right edge, any other side to x = 0; the frame is drawn at y
     * = 320.
     */
    public static void drawIcon(Graphics graphics, int image, int frame, int side) {
        int x = 0;
        if (side == 0) {
            x = 240 - GameData.images[image].frameWidth(frame);
        }
        GameData.images[image].drawFrame(graphics, frame, x, 320, 0, 0, 0);
    }

    /**
     * Records where to return, then shows menu 9, whose items are actions 54 and 55, with the
     * cursor offset from the first: offset 1 starts on 55.
     */
    public static void showDialog(int dialog, int cursorOffset) {
        GameCanvas.dialogId = dialog;
        GameCanvas.dialogReturnState = GameCanvas.screenState;
        GameCanvas.dialogReturnMenu = GameCanvas.currentMenu;
        GameData.dirty = true;
        GameCanvas.screenState = 11;
        GameCanvas.setMenu(9, 2 + cursorOffset);
    }

    private static void drawDialog() {
        // Dialog 56 shows a fixed system-font prompt and a splash frame instead of the boxed text.
        if (GameCanvas.dialogId == 56) {
            GameCanvas.screenGraphics.setColor(16777215);
            GameCanvas.screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            GameCanvas.screenGraphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 270, Graphics.BOTTOM | Graphics.HCENTER);
            GameData.splashImages[0].drawFrame(GameCanvas.screenGraphics, 2, 120, 160);
            return;
        }
        GameCanvas.screenGraphics.setColor(3355443);
        GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
        GameCanvas.screenGraphics.setColor(12316415);
        GameCanvas.screenGraphics.drawRect(19, 39, 201, 241);
        int fontHeight = GameData.fonts[1].heights[0] & 255;
        // Answer box height: a 12-pixel font gives (16 << 1) + 6 = 38, placing the box at y = 242.
        int boxHeight = (fontHeight + 4 << 1) + 6;
        GameCanvas.screenGraphics.setColor(2267596);
        GameCanvas.screenGraphics.fillRect(20, 280 - boxHeight, 200, boxHeight);
        int savedSpacing = GameData.fonts[1].lineSpacing;
        GameData.fonts[1].lineSpacing = 2;
        // The dialog's string is the dialog id in blob 0, centred in the area above the answer
        // box, always on page 0.
        GameCanvas.drawText(GameCanvas.screenGraphics, GameData.fonts, null, 0, GameCanvas.dialogId, 1, 24, 44, 192, 240 - boxHeight - 8, 0, Graphics.HCENTER | Graphics.VCENTER);
        GameData.fonts[1].lineSpacing = savedSpacing;
        // The clip keeps the menu inside the answer box; drawMenu resets it to the whole screen
        // once done.
        GameCanvas.screenGraphics.setClip(20, 280 - boxHeight, 200, boxHeight);
        GameCanvas.drawMenu(GameCanvas.screenGraphics, GameData.fonts[1], 280 - (boxHeight >> 1));
    }

    /**
     * Input is handled first, so a dialog opened by this frame's key is drawn in the same frame.
     */
    public static void update() {
        GameCanvas.handleInput();
        // Dialogs redraw only when dirty and clear the flag afterwards; dialog 56 first blanks the
        // whole screen.
        if (GameData.dirty && GameCanvas.screenState == 11) {
            switch (GameCanvas.dialogId) {
                case 56: {
                    GameCanvas.screenGraphics.setColor(0);
                    GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
                    break;
                }
                default: {
                    break;
                }
            }
            GameCanvas.drawDialog();
            GameData.dirty = false;
        }
    }
}
