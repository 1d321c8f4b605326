/*
 * Builds containers in memory to check entry lengths, stream positions and nested opening. It also
 * builds small frames to check how decodeFrame turns palette colours into ARGB 4444 values. The
 * game is taken to the menu first because these reads go through the running level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {

    @BeforeClass
    public static void start() {
        // decodeFrame reads through the running game's level; in the menu nothing else reads.
        Game.toMenu();
    }

    /**
     * Writes a container: the entry count as a short, each entry's end offset as an int counted
     * from the end of the table, then the entries back to back; entries of 2, 0 and 1 bytes give
     * ends 2, 2 and 3.
     */
    static byte[] container(byte[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        int end = 0;
        for (byte[] e : entries) {
            end += e.length;
            out.writeInt(end);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        return bytes.toByteArray();
    }

    @Test
    public void entriesHaveTheirLengthsAndNestedContainersOpen() throws IOException {
        byte[] inner = container(new byte[] {7, 8, 9}, new byte[] {10});
        byte[] outer = container(new byte[] {1, 2}, new byte[0], inner, new byte[] {3});
        GameWorld world = GameScreen.level;

        // memoryStream replaces entryTable, so each resourceLength below reads this outer table;
        // opening at entry 2 skips the 2 bytes of entry 0 and the empty entry 1.
        DataInputStream in = world.memoryStream(outer, 2);
        assertEquals(2, world.resourceLength(0));
        assertEquals(0, world.resourceLength(1));
        assertEquals(inner.length, world.resourceLength(2));
        assertEquals(1, world.resourceLength(3));
        byte[] read = new byte[world.resourceLength(2)];
        in.readFully(read);
        // Once the nested container has been read, the stream stands at entry 3, the single byte
        // 3.
        assertEquals(3, in.read());

        in = world.memoryStream(read, 1);
        assertEquals(3, world.resourceLength(0));
        assertEquals(10, in.read());
        assertEquals(2 + 4 * 2, GameWorld.entryTable.length);
    }

    /** A 3x1 frame at 2 bits a pixel, pixels 0, 1, 2, with the given palette inline. */
    static byte[] frame(boolean transparent, byte[] palette) {
        int header = (transparent ? 1 << 30 : 0) | 2 << 26 | 3 << 17 | 1 << 8 | 2;
        // Room for the 4-byte header, three 3-byte palette colours and two bytes of pixels.
        byte[] f = new byte[4 + 9 + 2];
        // The header goes in big-endian, highest byte first.
        f[0] = (byte) (header >> 24);
        f[1] = (byte) (header >> 16);
        f[2] = (byte) (header >> 8);
        f[3] = (byte) header;
        System.arraycopy(palette, 0, f, 4, 9);
        f[14] = (byte) 0x18;   // 00 01 10 00
        return f;
    }

    /**
     * Three colours, each three bytes.
     */
    static final byte[] PALETTE = {
        (byte) 0x12, (byte) 0x34, (byte) 0x56,
        (byte) 0xFF, (byte) 0x80, (byte) 0x10,
        (byte) 0x00, (byte) 0xE0, (byte) 0xF0};

    @Test
    public void framesDecodeToArgb4444WithAnOptionalTransparentFirstEntry() throws Exception {
        short[] opaque = GameScreen.decodeFrame(container(frame(false, PALETTE)), 0);
        // Each colour keeps the high nibble of each channel under an alpha of F, so 0x12 0x34 0x56
        // gives 0xF135; the width 3 and height 1 follow the colours.
        assertArrayEquals(new short[] {(short) 0xF135, (short) 0xFF81, (short) 0xF0EF, 3, 1}, opaque);

        short[] clear = GameScreen.decodeFrame(container(frame(true, PALETTE)), 0);
        // With the transparent flag, only the first colour drops its alpha to 0; the second keeps
        // F.
        assertEquals(0x0135, clear[0]);
        assertEquals((short) 0xFF81, clear[1]);

        // An external palette is entry p of the frame's own container.
        byte[] external = container(frame(false, new byte[9]), new byte[] {1}, PALETTE);
        // The frame's own palette bytes are all zero, so the result matching the opaque one shows
        // the colours come from entry 2.
        assertArrayEquals(opaque, GameScreen.decodeFrame(external, 2));
    }
}
