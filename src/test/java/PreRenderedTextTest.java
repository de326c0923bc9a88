/*
 * Checks the two settings that draw quiz text through offscreen images. Setting 50 renders each
 * answer into images of its own. Setting 52 puts the question in a single image and draws the
 * answers as text. Text is told apart by comparing an image with the background image at the place
 * where it is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Setting 52 cannot be switched back: the single image comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreRenderedTextTest extends HeadlessGame {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    // Whether an image holds anything but the background behind it at (x, y).
    static boolean holdsText(Image image, int x, int y) {
        // Both arrays use the image's width as scanline, so equal arrays mean the image holds only
        // the background at (x, y).
        int[] text = new int[image.getWidth() * image.getHeight()];
        int[] back = new int[text.length];
        image.getRGB(text, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        canvas.backgroundImage.getRGB(back, 0, image.getWidth(), x, y, image.getWidth(), image.getHeight());
        return !Arrays.equals(text, back);
    }

    static boolean holdsText(int slot, int row) {
        return holdsText(canvas.answerImages[slot], canvas.answerX, canvas.answerRowY[row]);
    }

    @Test
    public void answerImagesAreRenderedOnceArrivedAndAHintClearsTheTwoItDrops() throws Exception {
        setSetting(50, 1);
        canvas.loadLevel();
        // loadPercent back at 0 shows that loadLevel has finished before the round starts.
        assertEquals(0, canvas.loadPercent);
        newRound();
        untilAnswering();
        for (int j = 0; j < 4; j++) {
            // The test takes slots j * 2 + 1 and j * 2 + 2 as answer j's two images, and both must
            // hold text once the answers have arrived.
            assertTrue(holdsText(j * 2 + 1, j));
            assertTrue(holdsText(j * 2 + 2, j));
        }
        press(Canvas.KEY_NUM0);
        untilAnswering();
        for (int j = 0; j < 4; j++) {
            // After the hint, slot j * 2 + 1 holds text exactly when answer j is not dropped.
            assertEquals(!canvas.answerDropped[j], holdsText(j * 2 + 1, j));
        }
        assertFalse(canvas.answerDropped[canvas.correctIndex]);
    }

    @Test
    public void singleImageHoldsTheQuestionAndTheAnswersAreDrawnAsText() throws Exception {
        setSetting(52, 1);
        canvas.loadLevel();
        newRound();
        untilAnswering();
        // With setting 52, the only image is slot 0, and it holds the question at answerX,
        // answerY.
        assertEquals(1, canvas.answerImages.length);
        assertTrue(holdsText(canvas.answerImages[0], canvas.answerX, canvas.answerY));
        // One frame paints the screen so that the answer rows can be read from it.
        frame();
        for (int j = 0; j < 4; j++) {
            int y = canvas.answerRowY[j];
            // Each answer row, one font height tall and as wide as the screen, is cut from the
            // screen and compared with the background at the same y.
            assertTrue(holdsText(Image.createImage(screen, 0, y, screen.getWidth(), TextSprite.font.getHeight(), 0), 0, y));
        }
    }
}
