import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 位图字体渲染类
 * 支持加载自定义位图字体数据并在画布上绘制文字
 */
public final class BitmapFont {

    public int glyphSize;            // 字形的尺寸（像素）
    public char[] charset;           // 字符集数组
    public int[] rows32;             // 32位行数据数组
    public short[] rows16;           // 16位行数据数组
    public int[] pixelBuffer;        // 像素缓冲区

    public boolean narrow;           // 是否为16位位图（否则为32位）
    public boolean loaded;           // 字体数据是否已完整加载
    public boolean buffered = true;  // 是否使用缓冲渲染

    public int glyphBits;            // 字形的位数（每行的位数）

    /**
     * 从输入流加载字体数据
     * @param inputStream 字体数据输入流
     * @throws IOException 读取数据时可能抛出
     */
    public final void load(InputStream inputStream) throws IOException {
        // Reads to the end of the stream, however few bytes each read returns.
        ByteArrayOutputStream rawData = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int count;
        while ((count = inputStream.read(chunk)) > 0) {
            rawData.write(chunk, 0, count);
        }
        parse(rawData.toByteArray());
    }

    /**
     * 解析字体数据
     * @param data 字体原始数据
     */
    private void parse(byte[] data) {
        DataReader reader = new DataReader(data);

        // 读取字形尺寸和字符数量
        glyphSize = reader.readInt();
        int charsetCount = reader.readInt();

        // 读取字符集
        charset = new char[charsetCount];
        for (int i = 0; i < charset.length; i++) {
            charset[i] = reader.readChar();
        }

        // 判断是16位还是32位位图
        narrow = (glyphSize <= 16);
        // Glyphs up to 16 pixels use one short per row, larger ones one int, so a 12-pixel font
        // uses 16-bit rows.
        glyphBits = narrow ? 16 : 32;

        // 读取位图数据
        byte[] glyphsData = new byte[charset.length * glyphSize * (narrow ? 2 : 4)];
        // A truncated file still gets parsed, but loaded stays false and drawCharInternal then
        // draws nothing.
        loaded = (reader.readInto(glyphsData) == glyphsData.length);
        reader.release();

        // 将字节数据转换为相应的位图数组
        if (narrow) {
            rows16 = ByteConverter.toShortArray(glyphsData);
        } else {
            rows32 = ByteConverter.toIntArray(glyphsData);
        }

        // 创建像素缓冲区（如果启用）
        if (buffered) {
            // Sized for one glyph; a 12-pixel font gives 144 ints, reused for every buffered draw.
            pixelBuffer = new int[glyphSize * glyphSize];
        }
    }

    /**
     * 查找字符在字符集中的索引
     * @param ch 要查找的字符
     * @return 字符索引（已乘以字形尺寸），未找到时为-1
     */
    private int indexOf(char ch) {
        int index = -1;
        for (int i = 0; i < charset.length; i++) {
            if (charset[i] == ch) {
                index = i;
                break;
            }
        }
        // Index 0 stays 0 either way, so only positive indices need scaling to the first row of
        // the glyph: index 3 at size 12 gives row 36.
        if (index > 0) {
            index *= glyphSize;
        }
        return index;
    }

    /**
     * 根据字符行数据绘制单行
     * @param g 图形上下文
     * @param rowData 行数据
     * @param x X坐标
     * @param y Y坐标
     */
    private void drawRow(Graphics g, int rowData, int x, int y) {
        int lineLength = 0;
        int startX = 0;

        // 遍历行数据的每一位
        for (int i = 0; i < glyphBits; i++) {
            // Bit 0 is the leftmost pixel, so rows are read least significant bit first.
            int currentBit = rowData & (1 << i);

            // 位为0（背景像素）
            if (currentBit == 0) {
                if (lineLength > 0) {
                    g.fillRect(x + startX, y, lineLength, 1);
                }
                lineLength = 0;
                continue;
            }

            // 位为1（前景像素）
            startX = (lineLength++ == 0) ? i : startX;

            // 如果到达行尾，绘制累积的像素
            if (i >= glyphBits - 1) {
                g.fillRect(x + startX, y, lineLength, 1);
            }
        }
    }

    /**
     * 绘制字形的所有行
     * @param g 图形上下文
     * @param startIndex 起始索引
     * @param x X坐标
     * @param y Y坐标
     */
    private void drawRows(Graphics g, int startIndex, int x, int y) {
        for (int i = startIndex; i < startIndex + glyphSize; i++) {
            // y advances one pixel per row, so a glyph covers glyphSize rows below the starting y.
            drawRow(g, narrow ? rows16[i] : rows32[i], x, y++);
        }
    }

    /**
     * 使用缓冲区的字形渲染
     * 包含光晕和描边效果
     * @param g 图形上下文
     * @param startIndex 起始索引
     * @param x X坐标
     * @param y Y坐标
     * @param glowRadius 光晕半径
     * @param borderType 描边类型
     */
    private void drawGlyphBuffered(Graphics g, int startIndex, int x, int y, int glowRadius, int borderType) {
        // Forced opaque so set pixels always have non-zero alpha, which the outline pass relies on
        // to tell ink from background.
        int textColor = g.getColor() | 0xFF000000; // 确保不透明
        int[] sourceBuffer = null;
        int bufferSize = 0;
        int pixelIndex = 0;
        
        // 将字形数据转换为ARGB格式
        for (int row = startIndex; row < startIndex + glyphSize; row++) {
            int rowData = narrow ? rows16[row] : rows32[row];
            
            // Only the low glyphSize bits of each row are used here, unlike drawRow which scans
            // all glyphBits.
            for (int col = 0; col < glyphSize; col++) {
                pixelBuffer[pixelIndex + col] = (rowData & (1 << col)) != 0 ? textColor : 0;
            }
            
            pixelIndex += glyphSize;
        }
        
        // 设置源缓冲区
        sourceBuffer = pixelBuffer;
        bufferSize = glyphSize;
        
        // 应用光晕效果
        if (glowRadius > 0) {
            GlowEffect.apply(pixelBuffer, glyphSize, glyphSize, textColor, glowRadius);
        }
        
        // 应用描边效果
        if (borderType > -1) {
            OutlineEffect.applyOutline(pixelBuffer, glyphSize, borderType);
            // With an outline the drawn image grows by one pixel per side, so it is drawn from the
            // outline buffer at its larger size.
            sourceBuffer = OutlineEffect.buffer;
            bufferSize = OutlineEffect.size;
        }
        
        // 使用RGB数据绘制到图形上下文
        g.drawRGB(sourceBuffer, 0, bufferSize, x, y, bufferSize, bufferSize, true);
    }

    /**
     * 私有字形绘制方法
     * @param g 图形上下文
     * @param ch 要绘制的字符
     * @param x X坐标
     * @param y Y坐标
     * @param glowRadius 光晕半径
     * @param borderType 描边类型
     */
    private void drawCharInternal(Graphics g, char ch, int x, int y, int glowRadius, int borderType) {
        if (!loaded) {
            return;
        }
        
        int charIndex = indexOf(ch);
        if (charIndex < 0) {
            return;
        }
        
        try {
            if (buffered) {
                // Exceptions from either path are swallowed, so a glyph whose rows run past the
                // data is simply skipped.
                drawGlyphBuffered(g, charIndex, x, y, glowRadius, borderType);
            } else {
                drawRows(g, charIndex, x, y);
            }
        } catch (Exception e) {
            // 忽略可能的数组越界异常
        }
    }

    /**
     * 绘制单个字符
     * @param g 图形上下文
     * @param ch 要绘制的字符
     * @param x X坐标
     * @param y Y坐标
     */
    public final void drawChar(Graphics g, char ch, int x, int y) {
        // Every public draw uses glow radius 2 and outline type 4, which marks all four
        // neighbours.
        drawCharInternal(g, ch, x, y, 2, 4);
    }
}
