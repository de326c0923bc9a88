import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PreRenderedTextTest extends HeadlessGame {

    // Whether the text image of a slot holds anything but the background behind its answer row.
    static boolean holdsText(int slot, int row) {
        Image image = canvas.answerImages[slot];
        int[] text = new int[image.getWidth() * image.getHeight()];
        int[] back = new int[text.length];
        image.getRGB(text, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        canvas.backgroundImage.getRGB(back, 0, image.getWidth(), canvas.answerX, canvas.answerRowY[row], image.getWidth(), image.getHeight());
        return !java.util.Arrays.equals(text, back);
    }

    @Test
    public void answersAreRenderedOnceArrivedAndAHintClearsTheTwoItDrops() throws Exception {
        start();
        setSetting(50, 1);
        canvas.loadLevel();
        assertEquals(0, canvas.loadPercent);
        newRound();
        untilAnswering();
        for (int j = 0; j < 4; j++) {
            assertTrue(holdsText(j * 2 + 1, j));
            assertTrue(holdsText(j * 2 + 2, j));
        }
        press(Canvas.KEY_NUM0);
        untilAnswering();
        for (int j = 0; j < 4; j++) {
            assertEquals(!canvas.waitCounter[j], holdsText(j * 2 + 1, j));
        }
        assertFalse(canvas.waitCounter[canvas.correctIndex]);
    }
}
