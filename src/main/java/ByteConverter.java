/**
 * Turns raw glyph data into row arrays, big-endian like DataReader.
 */
public final class ByteConverter {

    /**
     * Reads each row as two bytes, high byte first: bytes 0x12 0x34 give 0x1234.
     */
    public static short[] toShortArray(byte[] data) {
        // The division drops an odd trailing byte.
        short[] rows = new short[data.length / 2];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (short) ((data[2 * i] & 0xFF) << 8 | (data[2 * i + 1] & 0xFF));
        }
        return rows;
    }

    public static int[] toIntArray(byte[] data) {
        int[] rows = new int[data.length / 4];
        for (int i = 0; i < rows.length; i++) {
            // Same order with four bytes per value; up to three trailing bytes are dropped.
            rows[i] = (data[4 * i] & 0xFF) << 24 | (data[4 * i + 1] & 0xFF) << 16
                    | (data[4 * i + 2] & 0xFF) << 8 | (data[4 * i + 3] & 0xFF);
        }
        return rows;
    }
}
