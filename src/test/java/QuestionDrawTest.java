import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuestionDrawTest extends HeadlessGame {

    // The used questions of each level, as saved when a game ends.
    static int[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("QuestionData", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }

    // Plays a question and gives the bit of the question that was asked.
    static int play(boolean right) {
        int bit = 1 << canvas.questionIndex;
        answer(right);
        return bit;
    }

    @Test
    public void questionsDoNotRepeatUntilALevelIsUsedUpAndTheNextGameSkipsTheSavedOnes() throws Exception {
        // Levels hold five questions and take three answers each.
        start();
        newRound();
        int level1 = play(true) | play(true) | play(false);
        int level2 = play(false);
        assertEquals(3, Integer.bitCount(level1));
        assertEquals(3, canvas.screenMode);
        assertEquals(level1, saved()[0]);
        assertEquals(level2, saved()[1]);

        // The next game starts anew from the record store.
        canvas.loadLevel();
        newRound();
        int rest = play(true) | play(true);
        assertEquals(0x1F, level1 | rest);
        assertEquals(0, level1 & rest);
        // Level 1 is used up: its cycle starts over with the next question.
        int again = play(false);
        int next = play(false);
        assertFalse(next == level2);
        assertEquals(again, saved()[0]);
        assertEquals(level2 | next, saved()[1]);
    }
}
