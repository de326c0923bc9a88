/*
 * Checks that DigitDisplay draws only the chosen frame of a strip at the given place and gives the
 * Graphics its clip back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DigitDisplayTest extends HeadlessGame {

    @Test
    public void aStripDrawsOnlyItsFrameAndKeepsTheClip() throws Exception {
        start();
        Image strip = Image.createImage(30, 10);
        Graphics s = strip.getGraphics();
        // Three 10-pixel frames in colours 0x100000, 0x200000 and 0x300000, so frame 1 is
        // 0x200000.
        for (int i = 0; i < 3; i++) {
            s.setColor(0x100000 * (i + 1));
            s.fillRect(i * 10, 0, 10, 10);
        }
        DigitDisplay display = new DigitDisplay(strip, 10, 10);
        display.setFrame(1);
        Image target = Image.createImage(40, 20);
        Graphics g = target.getGraphics();
        g.setClip(2, 1, 30, 18);
        display.draw(g, 5, 5);
        // Frame 1 drawn at (5, 5) covers 5 to 14 each way. The pixels at x 4 and x 15 keep the
        // white of a new mutable image.
        assertEquals(0xFF200000, pixel(target, 5, 5));
        assertEquals(0xFF200000, pixel(target, 14, 14));
        assertEquals(0xFFFFFFFF, pixel(target, 4, 5));
        assertEquals(0xFFFFFFFF, pixel(target, 15, 5));
        assertEquals(2, g.getClipX());
        assertEquals(1, g.getClipY());
        assertEquals(30, g.getClipWidth());
        assertEquals(18, g.getClipHeight());
    }
}
