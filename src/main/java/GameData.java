/*
 * Holds the game's state in static fields and runs its screen flow. load reads the resource pack,
 * fonts and saved records, then tick dispatches on GameCanvas.screenState once a frame. Menus
 * redraw only while dirty is set, which openMenu, openScreen, setActive and restartLevel do.
 * Starting a level goes through states 3, 99 and 4: state 3 derives page and slot from savedState,
 * 99 forces a redraw, and 4 counts frames until a soft key pauses into menu 6 or a clear records
 * its results and opens the next level.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game model: data, fonts and images, records, sound and the screen flow that GameCanvas
 * drives once a painted frame through tick.
 * The rules of a level are not part of this program: playLevel is a stand-in for them.
 */
public final class GameData {

    public static final class Entry {
        public boolean running;
    }

    /**
     * Set by the screen-opening methods; tick case 1 redraws the menu only while it is set, then
     * clears it.
     */
    public static boolean dirty;
    public static int locale = 0;
    public static SpriteSet[] fonts;
    public static SpriteSet[] images = new SpriteSet[13];
    public static SpriteSet[] splashImages;
    /**
     * One unlock flag per level, with level n at [n / 8][n % 8], so 32 levels; a fresh save
     * unlocks only level 0.
     */
    public static byte[][] levelFlags = new byte[4][8];
    /**
     * Best frame count per level; 0 means no clear is recorded yet, see clearLevel.
     */
    public static int[] highScores = new int[32];
    public static int[][] stats = new int[4][8];
    /**
     * Per-level records indexed [page][slot]: index 1 holds the frame count of the last clear and
     * index 16 the total frames played, counted by playLevel.
     */
    public static int[][][] slots = new int[4][8][17];
    public static int page;
    public static int slot;
    public static int lastIndex;
    /**
     * One running flag per slot; load fills the array, and playLevel counts frames only while the
     * current slot's flag is true.
     */
    public static Entry[] entries = new Entry[8];
    public static boolean soundOn;
    /**
     * -1 while no level is played; stop and setLevel(-1) restore it.
     */
    public static int level = -1;
    public static int frame;
    private static Player player;

    public static void load() {
        // The pack must stay open while entries 0 to 4 are read, and it is closed before the glyph
        // font loads. Entries 0 and 1 are string tables, 2 to 4 sprite tables.
        GameCanvas.openResource("/PACK");
        GameCanvas.setStringData(0, GameCanvas.readResourceEntry(0), null);
        GameCanvas.setStringData(1, GameCanvas.readResourceEntry(1), null);
        try {
            GameData.images[11] = new SpriteSet(GameData.table(2));
            GameData.images[12] = new SpriteSet(GameData.table(3));
            GameData.splashImages = new SpriteSet[]{new SpriteSet(GameData.table(4))};
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameCanvas.closeResource();
        GameCanvas.loadGlyphFont();
        // Palettes: normal, cursor, the special item 6.
        int[] palettes = new int[]{0xFFFFFF, 0x202020, 0x80FF80};
        GameData.fonts = new SpriteSet[]{
            new SpriteSet(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), palettes),
            new SpriteSet(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), palettes),
            new SpriteSet(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), palettes)};
        // Every slot needs its Entry before any level reads entries[slot].running.
        for (int i = 0; i < GameData.entries.length; i++) {
            GameData.entries[i] = new Entry();
        }
        if (GameCanvas.hasSave()) {
            GameCanvas.loadSettings();
            GameCanvas.loadProgress();
        } else {
            // First run: create the store, unlock level 0 and write the defaults, so the next
            // start takes the branch above.
            GameCanvas.initSaveStore();
            GameData.levelFlags[0][0] = 1;
            GameData.save();
        }
        // Dialog 56 is the sound prompt that the test helper waits for in screen state 11.
        GameCanvas.showDialog(56, 0);
    }

    private static DataInputStream table(int index) {
        // Wraps one pack entry for SpriteSet's table constructor, which reads it big-endian.
        return new DataInputStream(new ByteArrayInputStream(GameCanvas.readResourceEntry(index)));
    }

    public void tick() {
        Graphics g = GameCanvas.screenGraphics;
        switch (GameCanvas.screenState) {
            case 11:
                GameCanvas.update();
                break;
            case 1:
                GameCanvas.update();
                // update can change screenState, so drawing is skipped when the menu was left
                // during this frame.
                if (GameData.dirty && GameCanvas.screenState == 1) {
                    g.setColor(0x203050);
                    g.fillRect(0, 0, 240, 320);
                    GameData.images[11].drawFrame(g, 0, 0, 0);
                    // Frame 1 sits directly under frame 0, because measure returns frame 0's
                    // height as the y.
                    GameData.images[11].drawFrame(g, 1, 0, GameData.measure(GameData.images[11], 0));
                    // Menus 7 and 8 are text screens drawn before the menu items; the two calls
                    // differ only in their last argument.
                    if (GameCanvas.currentMenu == 7) {
                        GameCanvas.drawTextScreen(g, GameData.fonts, 0, false, 1, 1);
                    } else if (GameCanvas.currentMenu == 8) {
                        GameCanvas.drawTextScreen(g, GameData.fonts, 0, false, 1, 0);
                    }
                    GameCanvas.drawMenuBelowHeader(g, GameData.fonts[0]);
                    GameData.dirty = false;
                }
                break;
            case 3:
                // savedState packs page and slot as page * 8 + slot: 9 gives page 1, slot 1.
                GameData.page = GameCanvas.savedState / 8;
                GameData.slot = GameCanvas.savedState % 8;
                GameCanvas.hasSavedGame = 1;
                GameData.setLevel(-1);
                // Two frames of input delay and a zeroed frame count; resetLevel then sets the
                // level from page and slot, e.g. 1 * 8 + 1 = 9.
                GameData.openLevel(2, 0);
                GameData.resetLevel();
                // State 99 only sets dirty and moves to 4 on the next tick, so the level screen
                // starts with a full redraw.
                GameCanvas.screenState = 99;
                break;
            case 99:
                GameData.openScreen(4);
                break;
            case 4:
                GameData.playLevel(g);
                break;
            case 16:
                GameData.save();
                GameCanvas.screenState = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Stand-in for the level rules, which this program lacks: shows the level's name and a
     * frame count that runs while the level runs. A soft key pauses, select clears the level.
     */
    private static void playLevel(Graphics g) {
        // The count stops while the slot is not running, which is how pause and suspend freeze it.
        if (GameData.entries[GameData.slot].running) {
            ++GameData.frame;
            ++GameData.slots[GameData.page][GameData.slot][16];
        }
        // 98304 is 65536 | 32768, the bits mapKeyCode gives the left and right soft keys.
        if ((GameCanvas.pressedKeys & 98304) != 0) {
            GameData.setActive(false);
            return;
        }
        // 16416 is 16384 | 32, so fire or key 5 clears the level.
        if ((GameCanvas.pressedKeys & 16416) != 0) {
            GameData.clearLevel();
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GameData.fonts[0].setPalette(0);
        // Table 0 string 22 + level is the level's name, so levels 0 to 31 use strings 22 to 53.
        GameCanvas.drawStringAt(g, GameData.fonts[0], 0, 22 + GameData.level, 120, 140, Graphics.TOP | Graphics.HCENTER);
        GameData.fonts[0].drawString(g, "" + GameData.frame, 120, 170, Graphics.TOP | Graphics.HCENTER);
    }

    // Records the clear, opens the next level and asks whether to go back to the level list.
    private static void clearLevel() {
        ++GameData.stats[GameData.page][GameData.slot];
        // Keeps the lowest nonzero count: with a record of 300, a clear at 250 replaces it and one
        // at 320 does not.
        if (GameData.highScores[GameData.level] == 0 || GameData.frame < GameData.highScores[GameData.level]) {
            GameData.highScores[GameData.level] = GameData.frame;
        }
        GameData.slots[GameData.page][GameData.slot][1] = GameData.frame;
        // Wraps after the last level: level 7 gives 8 and unlocks [1][0]; level 31 gives 0.
        int next = (GameData.level + 1) % 32;
        GameData.levelFlags[next / 8][next % 8] = 1;
        GameCanvas.savedState = (byte) next;
        GameCanvas.hasSavedGame = 1;
        // stop resets level to -1, so it must come after the lines above that index by level.
        GameData.stop();
        // playNextLevel reads page and lastIndex to start the level just unlocked.
        GameData.page = next / 8;
        GameData.lastIndex = next % 8;
        GameCanvas.showDialog(80, 0);
    }

    public static int measure(SpriteSet sprite, int frame) {
        // Frame height is the fourth value of the frame's table row.
        return sprite.frameHeight(frame);
    }

    public static void setLevel(int level) {
        GameData.level = level;
    }

    public static void openLevel(int inputDelay, int frame) {
        GameCanvas.inputDelay = inputDelay;
        GameData.frame = frame;
    }

    public static void resetLevel() {
        // Derives the level from the menu position: page 1, slot 0 is level 8.
        GameData.level = GameData.page * 8 + GameData.slot;
        GameData.frame = 0;
        GameData.entries[GameData.slot].running = true;
    }

    public static void stop() {
        GameData.entries[GameData.slot].running = false;
        GameData.level = -1;
    }

    public static void restartLevel() {
        // Leaves the pause menu before the level restarts with its frame count at 0.
        GameCanvas.popScreen();
        GameData.resetLevel();
        GameData.dirty = true;
    }

    public static void playNextLevel() {
        // clearLevel left page and lastIndex on the next level, so after level 7 this starts page
        // 1, slot 0, level 8.
        GameData.slot = GameData.lastIndex;
        GameData.setLevel(-1);
        GameData.openLevel(2, 0);
        GameData.resetLevel();
        GameCanvas.screenState = 99;
    }

    // Rebuilds the menu path main menu > page list > the page's level list, cursor on index.
    public static void setPage(int page, int index) {
        GameData.page = page;
        // Cursor positions start at 2, the value openMenu uses, so page 1 puts the page-list
        // cursor on 3 and index 0 puts the list cursor on 2.
        GameCanvas.screenState = 1;
        GameCanvas.setMenu(0, 2);
        GameCanvas.pushScreen();
        GameCanvas.setMenu(1, 2 + page);
        GameCanvas.pushScreen();
        GameCanvas.setMenu(2 + page, 2 + index);
    }

    public static void back() {
        GameData.openScreen(1);
    }

    public static void save() {
        GameCanvas.saveSettings();
        GameCanvas.saveProgress();
    }

    public static void openMenu(int menu) {
        GameCanvas.resetStack();
        // Clears the stack first, so going back from this menu has nothing to return to; the
        // cursor starts at 2.
        GameCanvas.setMenu(menu, 2);
        GameData.dirty = true;
    }

    public static void openScreen(int screen) {
        GameCanvas.screenState = screen;
        GameData.dirty = true;
    }

    public static void openMainMenu() {
        GameData.openMenu(0);
    }

    public static void enableInput() {
        // Drops held keys, pressed keys and any input delay, so nothing pressed earlier acts on
        // the next screen.
        GameCanvas.currentKeys = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.inputDelay = 0;
    }

    public static void playSound(int id) {
        if (!GameData.soundOn) {
            return;
        }
        // At most one Player is kept: the previous one is closed before the next is made.
        GameData.stopSound();
        try {
            GameData.player = Manager.createPlayer("".getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            GameData.player.start();
        } catch (Exception e) {
        }
    }

    public static void stopSound() {
        if (GameData.player != null) {
            try {
                GameData.player.stop();
                GameData.player.close();
            } catch (Exception e) {
            }
            // Cleared even when stop or close throws, so the next call starts fresh.
            GameData.player = null;
        }
    }

    public static void suspend() {
        GameData.stopSound();
        // Freezes the level's frame count while the app is away.
        GameData.entries[GameData.slot].running = false;
    }

    // Redraws the whole screen; on false while a level is played, opens the pause menu.
    public static void setActive(boolean active) {
        GameData.dirty = true;
        // Outside the level screen the call only forces a redraw.
        if (!active && GameCanvas.screenState == 4) {
            GameData.entries[GameData.slot].running = false;
            GameCanvas.pushScreen();
            GameCanvas.setMenu(6, 2);
            GameCanvas.screenState = 1;
        }
    }
}
