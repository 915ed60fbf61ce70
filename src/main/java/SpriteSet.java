import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font or an image split into frames. Font sets draw their glyphs with the phone's own Font,
 * one palette colour at a time; image sets draw rectangles of a PNG with a draw offset.
 */
public final class SpriteSet {

    // Char to glyph code, shared by all font sets: chars 32..255 get codes 0..223, 255 is none.
    public static byte[] charMap = new byte[256];
    public static int lineHeight;
    // Lifts the phone Font's glyphs into the line box that drawMenu highlights.
    private static final int TOP_OFFSET = 5;

    public byte[] heights;
    public byte[] metrics;
    public byte[] advances;
    public int lineSpacing;
    public int maxPalette;
    public short[][] frames = new short[0][];

    private Font font;
    private int[] palettes;
    private int color;
    private Image image;

    static {
        for (int c = 0; c < 256; c++) {
            // For example, 'A' (65) gives code 33; controls below 32 get 255, stored as byte -1.
            SpriteSet.charMap[c] = (byte) (c < 32 ? 255 : c - 32);
        }
    }

    public SpriteSet(Font font, int[] palettes) {
        this.font = font;
        this.palettes = palettes;
        maxPalette = palettes.length;
        color = palettes[0];
        // One height serves every glyph of a font set.
        heights = new byte[]{(byte) font.getHeight()};
        metrics = new byte[224 * 4];
        advances = new byte[224];
        for (int code = 0; code < 224; code++) {
            // Four bytes per code, of which only the first, the code itself, is set.
            metrics[code << 2] = (byte) code;
            advances[code] = (byte) font.charWidth((char) (code + 32));
        }
    }

    // Reads a sprite table of the data pack: image name, frame count, then x, y, width, height,
    // offset x and offset y of each frame.
    public SpriteSet(DataInputStream table) throws IOException {
        image = Image.createImage("/" + table.readUTF());
        // The count is read as a signed byte, matching writeByte in the pack builder.
        frames = new short[table.readByte()][6];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                frames[i][j] = table.readShort();
            }
        }
    }

    public void setPalette(int palette) {
        color = palettes[palette];
    }

    public void drawGlyph(Graphics g, int frame, int code, int x, int y, int flags, int hx, int hy) {
        g.setFont(font);
        g.setColor(color);
        // code + 32 undoes charMap. frame, flags, hx and hy are not used by font sets.
        g.drawChar((char) (code + 32), x, y - SpriteSet.TOP_OFFSET, Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        // Anchor 0 is taken as top-left.
        g.drawString(text, x, y - SpriteSet.TOP_OFFSET, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        short[] f = frames[frame];
        // Transform 0 draws the region unturned; the frame's offset moves the draw position.
        g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, 0, 0, 0);
    }

    public int frameWidth(int frame) {
        return frames[frame][2];
    }

    public int frameHeight(int frame) {
        return frames[frame][3];
    }
}
