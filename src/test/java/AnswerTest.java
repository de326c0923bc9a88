/*
 * Checks answering in a round: how a right answer is scored, how up, down and fire move through
 * and choose the answers a hint leaves, how hints drop wrong answers and run out, and when the
 * second soft key chooses. Each test opens with newRound on the one game started for the class,
 * then drives it with press and frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnswerTest extends HeadlessGame {

    /**
     * JUnit's method order is not fixed in this class, so no test relies on the round another test
     * left behind.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /**
     * Reads four slots, one for each of the keys 1 to 4 that the tests press.
     */
    static int dropped() {
        int n = 0;
        for (int j = 0; j < 4; j++) {
            n += canvas.answerDropped[j] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aRightAnswerScoresBonusAndTimeLeftByLevelAndAWrongOneMovesTheBadge() throws Exception {
        newRound();
        // The fourth answer is the first of level 2.
        for (int n = 0; n < 4; n++) {
            int level = canvas.level;
            int before = canvas.score;
            untilAnswering();
            frames(4);
            // KEY_NUM1 to KEY_NUM4 are consecutive codes, so adding correctIndex picks the right
            // answer's key; for example, correctIndex 2 presses KEY_NUM3.
            press(Canvas.KEY_NUM1 + canvas.correctIndex);
            // The time left is read after press has played its two frames and before untilNext
            // plays on.
            long left = canvas.questionTimeLimit;
            untilNext();
            // The product is computed in long. For example, at level 0 with 20000 ms left, the
            // expected gain is setting 9 plus 20000 × 1 / 5 = 4000.
            assertEquals(before + app.getSetting(9 + level) + left * (level + 1) / 5, canvas.score);
        }
        int score = canvas.score;
        // A wrong answer keeps the score and counts one strike.
        answer(false);
        assertEquals(score, canvas.score);
        assertEquals(1, canvas.strikes);
    }

    @Test
    public void upAndDownSkipDroppedAnswersAndWrapAndFireChoosesTheHighlighted() throws Exception {
        newRound();
        // getKeyCode gives this device's codes for the game actions, so the test presses what the
        // canvas itself reports for DOWN, UP and FIRE.
        int down = canvas.getKeyCode(Canvas.DOWN);
        // Two answers are left after each hint, and which two changes from question to question.
        for (int n = 0; n < 3; n++) {
            untilAnswering();
            // KEY_NUM0 asks for a hint. untilAnswering then waits until stepState is back at 0
            // before the highlight is read.
            press(Canvas.KEY_NUM0);
            untilAnswering();
            int first = canvas.activeAnswer;
            press(down);
            int second = canvas.activeAnswer;
            // With two answers left, down from the first reaches the other and a second down wraps
            // back to the first. Up from the first gives the second.
            assertTrue(second != first && !canvas.answerDropped[second]);
            press(down);
            assertEquals(first, canvas.activeAnswer);
            press(canvas.getKeyCode(Canvas.UP));
            assertEquals(second, canvas.activeAnswer);
            // The right answer is not among the dropped ones, so it is either the first or the
            // second, and one more down moves to it when needed.
            if (second != canvas.correctIndex) {
                press(down);
            }
            press(canvas.getKeyCode(Canvas.FIRE));
            // One more answer is counted on each pass.
            assertEquals(n + 1, canvas.attemptsThisRound);
            assertTrue(canvas.lastAnswerCorrect);
            untilNext();
        }
    }

    @Test
    public void aHintDropsTwoWrongAnswersOncePerQuestionAndThreeTimesAGame() throws Exception {
        newRound();
        // The first three questions each get a hint that drops two answers, and a second hint on
        // the same question drops no more. The fourth finds no hint left and drops none.
        for (int n = 0; n < 4; n++) {
            untilAnswering();
            press(Canvas.KEY_NUM0);
            if (n < 3) {
                assertEquals(2, dropped());
                assertFalse(canvas.answerDropped[canvas.correctIndex]);
                untilAnswering();
                press(Canvas.KEY_NUM0);
                assertEquals(2, dropped());
            } else {
                assertEquals(0, dropped());
            }
            // After the hint on question n, hintsLeft is 2 - n, held at 0 for the fourth: 2, 1, 0,
            // then 0.
            assertEquals(Math.max(2 - n, 0), canvas.hintsLeft);
            answer(true);
        }
        // Only the covers of the hints left are drawn.
        int coverColour = pixel(canvas.coverImage, 0, 0);
        // All three hints are spent, so the first cover's place shows something other than the
        // cover colour.
        assertTrue(pixel(screen, canvas.coverX[0], canvas.coverY[0]) != coverColour);
    }

    @Test
    public void theSecondSoftKeyChoosesOnlyWhenSetting51Is1() throws Exception {
        newRound();
        untilAnswering();
        // -7 is the second soft key. It is pressed and released by hand so that keyState can be
        // checked while the key is held.
        canvas.keyPressed(-7);
        assertTrue((canvas.keyState & QuizCanvas.KEY_BIT15) != 0);
        frame();
        canvas.keyReleased(-7);
        // Before setting 51 is changed, the soft key chooses no answer.
        assertEquals(0, canvas.attemptsThisRound);
        setSetting(51, 1);
        // loadLevel rereads the settings, so the change holds for the round that follows.
        canvas.loadLevel();
        newRound();
        untilAnswering();
        press(-7);
        assertEquals(1, canvas.attemptsThisRound);
    }
}
