/*
 * Checks how the canvas draws palette sprites into its short pixel buffer: from packed nibbles and
 * from one byte a pixel, at full size and doubled, flipped and clipped at the buffer's edges. Each
 * test fills a 6 x 4 viewport with 9s, so an untouched or transparent pixel reads 9. assertBuffer
 * compares the buffer, row after row, with a string of digits.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PixelBufferTest extends HeadlessGame {
    // Colours 1 to 3, at both the low and the high nibble's index; 0 is transparent.
    static short[] palette = new short[256];
    // 4 x 2 pixels: 1 2 0 3 / 2 2 3 0, two to a byte, the high nibble first.
    static byte[] packed = {0x12, 0x03, 0x22, 0x30};
    static byte[] bytes = {1, 2, 0, 3, 2, 2, 3, 0};

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        for (int i = 1; i < 4; i++) {
            palette[i] = (short) i;
            palette[i << 4] = (short) i;
        }
    }

    // A 6 x 4 buffer of 9s.
    @Before
    public void clearBuffer() {
        canvas.setViewport(0, 0, 6, 4);
        canvas.ensureBuffers();
        Arrays.fill(canvas.pixelBuffer, (short) 9);
    }

    static void draw(boolean isPacked, int x, int y, boolean flipX, boolean flipY) {
        // The sprite is 4 x 2, and every draw passes the same 0, 0, 6, 4 as the viewport.
        canvas.drawPackedSprite(null, isPacked ? packed : bytes, isPacked, 4, 2, palette, x, y, flipX, flipY, 0, 0, 6, 4);
    }

    static void assertBuffer(String rows) {
        short[] expected = new short[rows.length()];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (short) (rows.charAt(i) - '0');
        }
        // rows is the failure message, so a mismatch shows the expected layout.
        assertArrayEquals(rows, expected, canvas.pixelBuffer);
    }

    @Test
    public void packedAndByteSpritesDrawTheirColoursFlippedOrNot() {
        for (int i = 0; i < 2; i++) {
            boolean isPacked = i == 0;
            // @Before runs once per test, so the buffer is cleared by hand between draws within
            // one test.
            clearBuffer();
            draw(isPacked, 1, 1, false, false);
            // At (1, 1), row 1 gets 1 2 0 3 at x 1 to 4, and the 0 leaves the 9 at x 3: 912939.
            assertBuffer("999999" + "912939" + "922399" + "999999");
            clearBuffer();
            draw(isPacked, 1, 1, true, false);
            // Flipping in x reverses each row, so 1 2 0 3 becomes 3 0 2 1 and the row reads
            // 939219.
            assertBuffer("999999" + "939219" + "993229" + "999999");
            clearBuffer();
            draw(isPacked, 1, 1, false, true);
            // Flipping in y swaps the two rows.
            assertBuffer("999999" + "922399" + "912939" + "999999");
        }
    }

    @Test
    public void aSpriteIsClippedAtTheBufferEdges() {
        // At (-1, 3) only the first row fits, from its second pixel on: 2 0 3 lands at x 0 to 2 as
        // 293.
        draw(true, -1, 3, false, false);
        assertBuffer("999999" + "999999" + "999999" + "293999");
        clearBuffer();
        // Flipped, the row is 3 0 2 1, and its visible part 0 2 1 gives 921.
        draw(true, -1, 3, true, false);
        assertBuffer("999999" + "999999" + "999999" + "921999");
        clearBuffer();
        // At (3, -1) only the second row, 2 2 3 0, is inside, at x 3 to 5, and its last pixel
        // falls outside: 223.
        draw(false, 3, -1, false, false);
        assertBuffer("999223" + "999999" + "999999" + "999999");
    }

    @Test
    public void aScaledSpriteDoublesEachPixelFlippedOrNot() {
        // 2 x 2 pixels: 1 2 / 3 0.
        canvas.drawScaledSprite(null, new byte[] {0x12, 0x30}, true, 2, 2, palette, 1, 0, 4, 4, false, false, 0, 0, 6, 4);
        // Drawn 4 x 4 at (1, 0), each source pixel covers 2 x 2. The row 1 2 becomes 1122 on rows
        // 0 and 1, and 3 0 becomes 33 followed by two 9s.
        assertBuffer("911229" + "911229" + "933999" + "933999");
        clearBuffer();
        canvas.drawScaledSprite(null, new byte[] {0x12, 0x30}, true, 2, 2, palette, 1, 0, 4, 4, true, false, 0, 0, 6, 4);
        assertBuffer("922119" + "922119" + "999339" + "999339");
        clearBuffer();
        canvas.drawScaledSprite(null, new byte[] {1, 2, 3, 0}, false, 2, 2, palette, 1, 0, 4, 4, false, true, 0, 0, 6, 4);
        assertBuffer("933999" + "933999" + "911229" + "911229");
    }
}
