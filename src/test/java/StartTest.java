/*
 * Checks what loading leaves on the title screen, how the loading bar fills, and the first round a
 * key starts: level 0, score 0, three hints, sound 164 loaded, and a question from level 0's data
 * with numbered answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends HeadlessGame {

    @Test
    public void loadingReadsTheSettingsAndAKeyOnTheTitleStartsARoundOfLevel1() throws Exception {
        start();
        assertEquals(7, app.screenId);
        assertEquals(4, canvas.optionsCount);
        // The count must match the one at the head of level 0's index resource.
        assertEquals(questions(0).size(), canvas.questionCounts[0]);
        // Soft key codes are stored unsigned: 65530 and 65529.
        assertEquals(-6, canvas.fireKeyCodes[0]);
        assertEquals(-7, canvas.fireKeyCodes[1]);
        // The loading bar fills with the percentage, less one.
        canvas.setLoadPercent(51);
        canvas.paint(screen.getGraphics());
        int y = canvas.progressY + 2;
        // At 51 percent the fill reaches the bar's middle: black 2 pixels left of it and white 2
        // pixels right of it.
        assertEquals(0xFF000000, pixel(screen, canvas.progressX + canvas.progressWidth / 2 - 2, y));
        assertEquals(0xFFFFFFFF, pixel(screen, canvas.progressX + canvas.progressWidth / 2 + 2, y));
        canvas.setLoadPercent(0);

        newRound();
        assertEquals(2, app.screenId);
        assertEquals(0, canvas.level);
        assertEquals(0, canvas.score);
        assertEquals(3, canvas.hintsLeft);
        assertTrue(canvas.soundIds.contains(new Integer(164)));
        String[] shown = shownQuestion(0);
        assertEquals(canvas.questionText, shown[0]);
        // Answer texts carry their number and a dot, so with correctIndex 2 the right one reads
        // "3." followed by the data's first answer.
        assertEquals((canvas.correctIndex + 1) + "." + shown[1], canvas.answerTexts[canvas.correctIndex]);
        untilAnswering();
        // The first answer is highlighted once the answers have arrived.
        assertEquals(0, canvas.activeAnswer);
        // The sprite at answerStartIndex[0] is the one checked for the highlight of answer 0.
        assertTrue(((TextSprite) canvas.sprites.elementAt(canvas.answerStartIndex[0])).highlighted);
    }
}
