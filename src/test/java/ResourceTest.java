/*
 * Sets GameCanvas's static resource fields by hand and reads pack entries with readResourceEntry.
 * The stream, the offset table, the entry count and resourceNext, the next readable index,
 * together hold the read position. Entry i spans offsets[i] up to offsets[i+1]. Each test resets
 * all four fields, since static fields keep any earlier position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class ResourceTest {

    @Test
    public void packEntriesAreReadForwardOnly() {
        // Entries: 0 = {1, 2}, 1 empty, 2 = {3, 4, 5}; four offsets give three readable entries.
        GameCanvas.resourceStream = new DataInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6}));
        GameCanvas.resourceOffsets = new int[]{0, 2, 2, 5};
        GameCanvas.resourceCount = 4;
        GameCanvas.resourceNext = 0;
        // Entry 1 has length 0 and gives null. Reading entry 2 then skips past bytes 3 and 4 of
        // the stream. Entry 0 afterwards gives null because the stream has moved past it. Entry 3
        // and index -1 give null as well.
        assertNull(GameCanvas.readResourceEntry(1));
        assertArrayEquals(new byte[]{3, 4, 5}, GameCanvas.readResourceEntry(2));
        assertNull(GameCanvas.readResourceEntry(0));
        assertNull(GameCanvas.readResourceEntry(3));
        assertNull(GameCanvas.readResourceEntry(-1));
    }

    @Test
    public void entryIsReadWholeFromAStreamThatDeliversItInParts() {
        // Entries: 0 = {1, 2}, 1 = {3, 4, 5}, 2 = {6}; entry 1 spans the two parts.
        GameCanvas.resourceStream = new DataInputStream(new SequenceInputStream(
                new ByteArrayInputStream(new byte[]{1, 2, 3}), new ByteArrayInputStream(new byte[]{4, 5, 6})));
        GameCanvas.resourceOffsets = new int[]{0, 2, 5, 6};
        GameCanvas.resourceCount = 4;
        GameCanvas.resourceNext = 0;
        assertArrayEquals(new byte[]{3, 4, 5}, GameCanvas.readResourceEntry(1));
        assertArrayEquals(new byte[]{6}, GameCanvas.readResourceEntry(2));
    }
}
