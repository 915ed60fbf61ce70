/**
 * 基于字节数组的数据读取器
 * 从字节数组中按顺序读取数据
 */
public final class DataReader {

    /**
     * Source bytes read in order from index position; after release this is null.
     */
    public byte[] data;
    public int position;

    public DataReader(byte[] data) {
        this.data = data;
        position = 0;
    }

    /**
     * 读取一个无符号字节
     * @return 0-255范围的整数
     */
    private int readUnsignedByte() {
        // Masking with 0xFF turns a signed byte into 0 to 255 (byte -1 gives 255), so shifts in
        // the callers do not sign-extend.
        return data[position++] & 0xFF;
    }

    /**
     * 读取一个32位整数
     * @return 读取的32位整数
     */
    public final int readInt() {
        // Big-endian: Java evaluates the operands left to right, so bytes 00 00 01 02 give 258.
        return (readUnsignedByte() << 24) |
               (readUnsignedByte() << 16) |
               (readUnsignedByte() << 8) |
               readUnsignedByte();
    }

    /**
     * 读取一个字符（16位）
     * @return 读取的字符
     */
    public final char readChar() {
        return (char) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

    /**
     * 将剩余数据读入目标数组
     * @param buffer 目标数组
     * @return 实际读取的字节数
     */
    public final int readInto(byte[] buffer) {
        // Copies at most the bytes remaining; position is not advanced, and a short result tells
        // the caller the data ran out.
        int bytesToRead = Math.min(buffer.length, data.length - position);
        System.arraycopy(data, position, buffer, 0, bytesToRead);
        return bytesToRead;
    }

    /**
     * 释放内部数据引用
     */
    public final void release() {
        data = null;
    }
}
