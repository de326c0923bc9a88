/*
 * Plays whole rounds on one started game: a win through three levels, the countdown of the
 * question timer, and a loss to two wrong answers. Setting 37 + level gives how many right answers
 * each level takes, and setting 6 gives a question's time limit in milliseconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The last test leaves the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest extends HeadlessGame {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void aLevelsAnswersLeadToTheNextLevelAndLevel3WinsTheGame() throws Exception {
        newRound();
        for (int level = 0; level < 3; level++) {
            for (int n = 0; n < app.getSetting(37 + level); n++) {
                assertEquals(level, canvas.level);
                // Finding the shown text in this level's data shows the question comes from the
                // current level.
                assertNotNull(shownQuestion(level));
                assertFalse(canvas.gameWon);
                answer(true);
            }
        }
        assertTrue(canvas.gameWon);
        assertEquals(3, canvas.screenMode);
        // Twenty frames on, the screen's centre must have the colour of finalImage's corner.
        frames(20);
        assertEquals(pixel(canvas.finalImage, 0, 0), pixel(screen, canvas.getWidth() / 2, canvas.getHeight() / 2));
    }

    @Test
    public void theTimerCountsTheLevelsLimitDownToZeroAndShowsItsSeconds() throws Exception {
        newRound();
        untilAnswering();
        // Once answering begins the limit is full, and one 125 ms frame takes 125 off it.
        assertEquals(app.getSetting(6), canvas.questionTimeLimit);
        frame();
        assertEquals(app.getSetting(6) - 125, canvas.questionTimeLimit);
        // 29875 ms shows 2 and 9.
        int digit = canvas.digitWidth;
        // Image 22 is a strip of digits, each digitWidth wide. 29875 / 1000 is 29, so the tens
        // digit 2 starts at timerX and the ones digit 9 starts one digit and 2 pixels further
        // right, each matching column digit × digitWidth of the strip.
        assertEquals(pixel(app.loadImage(22), 2 * digit, 0), pixel(screen, canvas.timerX, canvas.timerY));
        assertEquals(pixel(app.loadImage(22), 9 * digit, 0), pixel(screen, canvas.timerX + digit + 2, canvas.timerY));
        // limit / 125 frames plus two run the timer past its end, and it stays at 0.
        frames(app.getSetting(6) / 125 + 2);
        assertEquals(0, canvas.questionTimeLimit);
    }

    @Test
    public void twoWrongAnswersEndTheRoundWithText201AndAKeyThenLeaves() throws Exception {
        newRound();
        answer(false);
        // One wrong answer leaves the round going (screenMode 0), and the second ends it
        // (screenMode 3).
        assertEquals(0, canvas.screenMode);
        answer(false);
        assertEquals(3, canvas.screenMode);
        assertFalse(canvas.gameWon);
        // The last sprite added holds text resource 201.
        assertEquals(app.getText(201), ((TextSprite) canvas.sprites.lastElement()).text);
        // After forty frames a key on the end screen quits: the game thread is gone and the MIDlet
        // has no context.
        frames(40);
        press(Canvas.KEY_NUM5);
        assertNull(canvas.gameThread);
        assertNull(MIDletBridge.getMIDletContext(app));
    }
}
