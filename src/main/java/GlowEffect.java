/**
 * Glow effect for glyph bitmaps: fully transparent pixels near ink take the glow color.
 */
public final class GlowEffect {

    /**
     * Works in place. Each fully transparent pixel within radius (Chebyshev distance) of an
     * inked pixel gets color with an alpha that falls with the distance; inked pixels stay.
     */
    public static void apply(int[] pixels, int width, int height, int color, int radius) {
        int[] source = new int[pixels.length];
        // Reads go to a copy, so glow written in this pass never counts as ink for later pixels.
        System.arraycopy(pixels, 0, source, 0, pixels.length);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                if ((source[y * width + x] & 0xFF000000) != 0) {
                    continue;
                }
                // radius + 1 means no ink was found in range.
                int nearest = radius + 1;
                for (int dy = -radius; dy <= radius; ++dy) {
                    for (int dx = -radius; dx <= radius; ++dx) {
                        int sx = x + dx;
                        int sy = y + dy;
                        if (sx >= 0 && sx < width && sy >= 0 && sy < height
                                && (source[sy * width + sx] & 0xFF000000) != 0) {
                            nearest = Math.min(nearest, Math.max(GameCanvas.abs(dx), GameCanvas.abs(dy)));
                        }
                    }
                }
                if (nearest <= radius) {
                    // For example, radius 2 gives alpha 127 at distance 1 and 63 at distance 2, so
                    // glow is never fully opaque.
                    int alpha = 0xFF * (radius + 1 - nearest) / (radius + 2);
                    pixels[y * width + x] = alpha << 24 | (color & 0xFFFFFF);
                }
            }
        }
    }
}
