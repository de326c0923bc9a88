/*
 * Checks that the first soft key, -6, pressed during a round ends the MIDlet, which then has no
 * context in the emulator.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitKeyTest extends HeadlessGame {

    @Test
    public void theFirstSoftKeyInAGameLeaves() throws Exception {
        start();
        newRound();
        untilAnswering();
        canvas.keyPressed(-6);
        assertNull(MIDletBridge.getMIDletContext(app));
    }
}
