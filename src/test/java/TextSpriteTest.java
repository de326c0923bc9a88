/*
 * Checks TextSprite's line breaking, its width with letter spacing, and its moves. charSpacing is
 * static and shared with the running game, so the test that changes it sets it back to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextSpriteTest extends HeadlessGame {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    static int width(String s) {
        TextSprite sprite = new TextSprite();
        sprite.setText(s);
        return sprite.getStringLength();
    }

    @Test
    public void linesFitBreakBeforeASpaceAndSplitAWordWiderThanTheLine() {
        // A text that fits ends at its length, from any start.
        assertEquals(11, TextSprite.findLineEnd("one two six", 0, 1000));
        assertEquals(11, TextSprite.findLineEnd("one two six", 8, 1000));
        // The width fits all but the final x, so the break falls back to the last space, index 7,
        // before "six".
        assertEquals(7, TextSprite.findLineEnd("one two six", 0, width("one two si")));
        // With no space to break at, the line is cut mid-word after as many characters as fit:
        // four for "onet".
        assertEquals(4, TextSprite.findLineEnd("onetwosix", 0, width("onet")));
        // A width of 0 still gives start + 1.
        assertEquals(1, TextSprite.findLineEnd("onetwosix", 0, 0));
        TextSprite.charSpacing = 3;
        // Each character adds its width plus charSpacing, so "ab" gets 2 × 3 = 6 on top of the two
        // widths.
        assertEquals(TextSprite.font.charWidth('a') + TextSprite.font.charWidth('b') + 6, width("ab"));
        TextSprite.charSpacing = 0;
    }

    @Test
    public void aMoveReachesItsTargetAfterDelayAndFramesThenRests() {
        TextSprite sprite = new TextSprite();
        // Two waiting updates come first, then four moving ones. On the fourth update the sprite
        // is two frames in: 80 × 2 / 4 = 40 and 40 × 2 / 4 = 20.
        sprite.scrollSprite(0, 0, 80, 40, 4, 2);
        int busy = 0;
        while (sprite.update() != 0) {
            busy++;
            if (busy == 4) {
                assertEquals(40, sprite.x);
                assertEquals(20, sprite.y);
            }
        }
        // update returned nonzero six times: two waits and four steps.
        assertEquals(6, busy);
        assertEquals(80, sprite.x);
        assertEquals(40, sprite.y);
        // With delay -3 the first update already moves, so two updates of a two-frame move end at
        // 10.
        sprite.scrollSprite(0, 0, 10, 0, 2, -3);
        sprite.update();
        sprite.update();
        assertEquals(10, sprite.x);
    }

    @Test
    public void finishMoveEndsAPendingMoveAtItsTargetAndLeavesAPlacedSprite() {
        TextSprite sprite = new TextSprite();
        sprite.scrollSprite(0, 0, 80, 40, 4, 2);
        // finishMove skips both the delay and the remaining frames, so the next update returns 0.
        sprite.finishMove();
        assertEquals(80, sprite.x);
        assertEquals(40, sprite.y);
        assertEquals(0, sprite.update());
        // A zero-frame move starts with frame equal to frames, so finishMove leaves the sprite at
        // its from point.
        sprite.scrollSprite(5, 6, 7, 0, 0, 0);
        sprite.finishMove();
        assertEquals(5, sprite.x);
        assertEquals(6, sprite.y);
    }
}
