/**
 * Outline effect class for applying outline drawing to bitmap data.
 */
public final class OutlineEffect {

    public static int outlineColor = -2150986;  // Outline color value
    public static int[] buffer; // Buffer for outline effect
    public static int size;     // Size of the buffer

    /**
     * Allocate the outline buffer based on the given size.
     *
     * @param size The size of the outline
     */
    private static void allocate(int size) {
        // One extra pixel on each side holds outline marks beside edge pixels: a 12-pixel glyph
        // gives a 14 by 14 buffer.
        OutlineEffect.size = size + 2; // Adding 1 on each side for outline buffer
        buffer = new int[OutlineEffect.size * OutlineEffect.size];  // Create a square buffer
    }

    /**
     * Apply outline effect to the given bitmap data.
     *
     * @param bitmapData The original bitmap data
     * @param size       The size of the bitmap
     * @param shiftType  The shift type for the outline effect
     */
    public static void applyOutline(int[] bitmapData, int size, int shiftType) {
        // Allocate the buffer if it's not already allocated
        if (buffer == null) {
            // The buffer is allocated only on the first call, so its size follows the first glyph
            // size passed in.
            allocate(size);
        }

        // Clear the buffer to default value (0)
        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = 0;
        }

        int offsetY = 0;  // Offset of the current row in the bitmap
        // Starts at row 1, column 1 of the bordered buffer, which skips the one-pixel margin.
        int offsetX = OutlineEffect.size + 1;  // Offset of the current row in the buffer (inside the border)

        // Iterate through the bitmap and apply the outline effect
        for (int i = 0; i < size; ++i) {
            for (int j = 0; j < size; ++j) {
                if (bitmapData[offsetY + j] != 0) {  // Check if the pixel is part of the shape
                    int n = offsetX + j;  // Offset in the buffer
                    buffer[n] = bitmapData[offsetY + j];  // Copy the pixel to the buffer

                    // Apply outline based on the shiftType
                    if (shiftType == 4) {  // All directions
                        // Neighbours of any source pixel fall within the margin, so these indices
                        // stay inside the buffer when size matches the allocation.
                        markOutline(n - 1);  // Left
                        markOutline(n + 1);  // Right
                        markOutline(n - OutlineEffect.size);  // Up
                        markOutline(n + OutlineEffect.size);  // Down
                    } else if (shiftType == 0) {  // Down-right
                        markOutline(n + OutlineEffect.size + 1);
                    } else if (shiftType == 1) {  // Down-left
                        markOutline(n + OutlineEffect.size - 1);
                    } else if (shiftType == 2) {  // Up-left
                        markOutline(n - OutlineEffect.size - 1);
                    } else if (shiftType == 3) {  // Up-right
                        markOutline(n - OutlineEffect.size + 1);
                    }
                }
            }
            offsetY += size;  // Move to the next row in the bitmap
            offsetX += OutlineEffect.size;  // Move to the next row in the buffer
        }
    }

    /**
     * Mark the pixel as an outline if it is still fully transparent.
     *
     * @param n The index of the pixel
     */
    private static void markOutline(int n) {
        // Only pixels with zero alpha are overwritten
        if ((buffer[n] & -16777216) == 0) {
            buffer[n] = outlineColor;
        }
    }
}
