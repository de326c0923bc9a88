/*
 * Checks the canvas's cache of sound players. Ids 164 and 162 are each loaded once over two right
 * answers, and soundIds and soundPlayers stay the same size. With sound off, 161 and 165 are not
 * loaded, and once sound is back on the next wrong answer loads 163.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest extends HeadlessGame {

    static int count(int id) {
        int n = 0;
        for (int i = 0; i < canvas.soundIds.size(); i++) {
            n += canvas.soundIds.elementAt(i).equals(new Integer(id)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aSoundIsLoadedOnceAndNoneWhenSoundIsOff() throws Exception {
        start();
        newRound();
        answer(true);
        answer(true);
        assertEquals(1, count(164));
        assertEquals(1, count(162));
        assertEquals(canvas.soundIds.size(), canvas.soundPlayers.size());
        // The third answer leads to level 2, whose music stays off too.
        app.soundEnabled = false;
        answer(false);
        assertFalse(canvas.soundIds.contains(new Integer(161)));
        assertFalse(canvas.soundIds.contains(new Integer(165)));
        app.soundEnabled = true;
        answer(false);
        assertTrue(canvas.soundIds.contains(new Integer(163)));
    }
}
