import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Build step: writes the game's resources from the readable files in the pack folder.
 * /PACK holds blob 0 (strings.txt), blob 1 (texts.txt) and one sprite table an image
 * (sprites.txt). /FL12 is a 12-pixel BitmapFont with blank glyphs for the characters above 0xFF
 * in the texts, each image a blank transparent PNG, and sounds 1 and 5 short silent WAV files:
 * the art and sounds are placeholders.
 * Usage: java PackBuilder.java PACK_FOLDER OUTPUT_FOLDER
 */
public class PackBuilder {

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        List<byte[]> entries = new ArrayList<>();
        TreeSet<Character> wide = new TreeSet<>();
        for (String name : new String[]{"strings.txt", "texts.txt"}) {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            for (String line : Files.readAllLines(new File(in, name).toPath(), StandardCharsets.UTF_8)) {
                // A two-character backslash-n in the file becomes a real newline, so one line of
                // the file is one string that may span several screen lines.
                String text = line.replace("\\n", "\n");
                for (char c : text.toCharArray()) {
                    // Only chars above 0xFF need a glyph in FL12; the TreeSet keeps them sorted
                    // and each only once.
                    if (c > 0xFF) {
                        wide.add(c);
                    }
                }
                blob.write(text.getBytes(StandardCharsets.UTF_8));
                // Each string ends in a zero byte, so the strings of a blob follow one another in
                // file order.
                blob.write(0);
            }
            entries.add(blob.toByteArray());
        }
        // A table: image name, frame count, then x, y, width, height, offset x, offset y a frame.
        List<int[]> frames = new ArrayList<>();
        String image = null;
        for (String line : Files.readAllLines(new File(in, "sprites.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("image ")) {
                // A table is written when the next image line starts, so its frames are the lines
                // between the two image lines.
                if (image != null) {
                    entries.add(writeTable(image, frames, out));
                }
                image = line.substring(6).trim();
                frames.clear();
            } else if (!line.trim().isEmpty()) {
                // Each frame line needs at least six whitespace-separated integers; fewer throw
                // and stop the build.
                String[] parts = line.trim().split("\\s+");
                int[] frame = new int[6];
                for (int i = 0; i < 6; i++) {
                    frame[i] = Integer.parseInt(parts[i]);
                }
                frames.add(frame);
            }
        }
        // The loop only writes a table when a new one starts, so the last table is written here.
        entries.add(writeTable(image, frames, out));

        // Header: count, then count little-endian offsets; entry i spans offsets[i] to offsets[i + 1].
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // One byte: the offset count, one more than the entries. For example, strings, texts and
        // three tables give 6.
        pack.write(entries.size() + 1);
        int offset = 0;
        // Offsets count from the first entry byte, not from the file start. For example, entries
        // of 10 and 20 bytes give 0, 10, 30.
        writeIntLE(pack, offset);
        for (byte[] entry : entries) {
            offset += entry.length;
            writeIntLE(pack, offset);
        }
        for (byte[] entry : entries) {
            pack.write(entry);
        }
        Files.write(new File(out, "PACK").toPath(), pack.toByteArray());

        // BitmapFont format: int size, int count, count chars, then size rows a glyph (16-bit rows).
        DataOutputStream font = new DataOutputStream(new FileOutputStream(new File(out, "FL12")));
        // DataOutputStream writes big-endian, unlike the little-endian PACK header.
        font.writeInt(12);
        font.writeInt(wide.size());
        for (char c : wide) {
            font.writeChar(c);
        }
        // All-zero rows make every glyph blank: 12 rows of 2 bytes each. For example, 3 chars give
        // 72 bytes.
        font.write(new byte[wide.size() * 12 * 2]);
        font.close();

        for (int id : new int[]{1, 5}) {
            writeSilentWav(new File(out, id + ".wav"));
        }
    }

    private static byte[] writeTable(String image, List<int[]> frames, File out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeUTF(image);
        data.writeByte(frames.size());
        // Starting at 1 keeps the image at least 1x1 even for a table with no frames.
        int width = 1;
        int height = 1;
        for (int[] frame : frames) {
            for (int value : frame) {
                data.writeShort(value);
            }
            // The image must hold every frame rectangle. For example, frames 0,0,16,16 and
            // 16,0,8,24 give 24x24.
            width = Math.max(width, frame[0] + frame[2]);
            height = Math.max(height, frame[1] + frame[3]);
        }
        // A new ARGB image is fully transparent; it is written under the table's image name.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", new File(out, image));
        return bytes.toByteArray();
    }

    private static void writeIntLE(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            // Lowest byte first. For example, 0x01020304 is written 04 03 02 01.
            out.write(value >>> (8 * i) & 0xFF);
        }
    }

    // 0.1 s of 8 kHz, 8-bit mono silence.
    private static void writeSilentWav(File file) throws IOException {
        int samples = 800;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size is the file size less 8: 36 header bytes after it plus the samples.
        writeIntLE(wav, 36 + samples);
        wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeIntLE(wav, 16);
        // Audio format 1 (PCM) in the low 16 bits, one channel in the high 16 bits.
        writeIntLE(wav, 1 | 1 << 16);
        writeIntLE(wav, 8000);
        // Byte rate: 8000 samples a second at one byte each.
        writeIntLE(wav, 8000);
        // Block align 1 in the low half and 8 bits a sample in the high half.
        writeIntLE(wav, 1 | 8 << 16);
        wav.write("data".getBytes(StandardCharsets.US_ASCII));
        writeIntLE(wav, samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM is unsigned, so 128 is the silent midpoint.
            wav.write(128);
        }
        Files.write(file.toPath(), wav.toByteArray());
    }
}
