/*
 * Runs a quiz game on a Nokia full-screen canvas: it shows a splash image and a loading bar, loads
 * layout settings, images and per-level question indexes, then runs a timed frame loop that calls
 * updateGame and repaints. Each question is read from a resource, wrapped into TextSprite lines
 * that animate into place, and answered by keys that keyPressed and keyReleased record as bits in
 * keyState. updateGame works as a state machine on stepState and screenMode, while paintGame both
 * draws and advances the outcome-image counters, so the pacing depends on one paint per update.
 * Used questions per level are kept as links in memory and as bit words in a record store. The
 * constructor must run first, then startThread twice: the first run shows the splash and calls
 * loadLevel, the second starts the loop; startRound needs the arrays that loadLevel creates.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One object serves as the canvas, as the Runnable for both the splash thread and the game thread,
 * and as the holder of all quiz state.
 */
public class QuizCanvas extends FullCanvas implements Runnable {
    Vector pendingSprites;
    public GameApp game;
    /**
     * Set after every paint so gameLoop calls updateGame again only once the previous frame has
     * been painted, as long as alwaysRender is true.
     */
    public boolean needsRedraw = true;
    Vector pendingSounds = new Vector();
    /**
     * soundPlayers, soundIds and soundTypes are read at the same index: position k caches the
     * Sound built for resource id soundIds[k] together with the format that was used for it.
     */
    Vector soundPlayers = new Vector();
    /**
     * Resource ids of the sounds already built, searched with indexOf to reuse a cached player.
     */
    Vector soundIds = new Vector();
    /**
     * Format codes from game.getSoundFormat(), stored when a sound is first loaded.
     */
    Vector soundTypes = new Vector();
    private int volume = 100;
    /**
     * One short colour value per pixel, row-major with bufferWidth entries per row; ensureBuffers
     * creates it on the first draw and setViewport discards it when the size changes.
     */
    public short[] pixelBuffer;
    /**
     * A single row of bufferWidth entries, created only while useRowBuffer is set.
     */
    public short[] rowBuffer;
    public int bufferWidth;
    public int bufferHeight;
    /**
     * Screen position of the pixel buffer; both draw methods subtract it from destination and clip
     * coordinates before indexing.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Set by both sprite draw methods after they write pixels.
     */
    public boolean dirty;
    public boolean useRowBuffer = true;
    /**
     * gameLoop keeps running only while the running thread is this one, so assigning null or a new
     * thread ends the current loop at its next check.
     */
    public Thread gameThread = null;
    /**
     * Target milliseconds per frame, set by setFrameDelay; gameLoop sleeps for whatever part of it
     * the frame did not use.
     */
    int frameDelay = 0;
    /**
     * When set, direction and fire keys set KEY_BIT22 to KEY_BIT26 instead of the digit bits 4, 6,
     * 2, 8 and 5; loadLevel turns it on.
     */
    public boolean altKeyMode = false;
    public byte[] settingsBytes;
    /**
     * When false, updateGame runs on every loop pass whether or not a paint happened.
     */
    public boolean alwaysRender = true;
    /**
     * Each key owns one bit of keyState: bits 0 to 9 are the digits, 10 and 11 are star and pound,
     * 14 and 15 are the two keys in fireKeyCodes, and 22 to 26 are left, right, up, down and fire
     * in alt mode.
     */
    public static final int KEY_0 = 1;
    public static final int KEY_1 = 1 << 1;
    public static final int KEY_2 = 1 << 2;
    public static final int KEY_3 = 1 << 3;
    public static final int KEY_4 = 1 << 4;
    public static final int KEY_5 = 1 << 5;
    public static final int KEY_6 = 1 << 6;
    public static final int KEY_7 = 1 << 7;
    public static final int KEY_8 = 1 << 8;
    public static final int KEY_9 = 1 << 9;
    public static final int KEY_STAR = 1 << 10;
    public static final int KEY_POUND = 1 << 11;
    public static final int KEY_BIT12 = 1 << 12;
    public static final int KEY_BIT13 = 1 << 13;
    public static final int KEY_BIT14 = 1 << 14;
    public static final int KEY_BIT15 = 1 << 15;
    public static final int KEY_BIT16 = 1 << 16;
    public static final int KEY_BIT17 = 1 << 17;
    public static final int KEY_BIT18 = 1 << 18;
    public static final int KEY_BIT19 = 1 << 19;
    public static final int KEY_BIT20 = 1 << 20;
    public static final int KEY_BIT21 = 1 << 21;
    public static final int KEY_BIT22 = 1 << 22;
    public static final int KEY_BIT23 = 1 << 23;
    public static final int KEY_BIT24 = 1 << 24;
    public static final int KEY_BIT25 = 1 << 25;
    public static final int KEY_BIT26 = 1 << 26;
    public static final int SLOT_COUNT = 2;
    /**
     * Raw key codes of the two extra keys, read from settings 5000 and 5001 by loadResources.
     */
    public int[] fireKeyCodes = new int[SLOT_COUNT];
    /**
     * Bit set of the keys held now, written by the key handlers on the UI thread and read once per
     * update by updateGame.
     */
    public long keyState;
    Thread repaintThread = null;
    /**
     * Loading progress in percent; 100 paints the saved background strip over the bar and 0 means
     * loading is finished, which is the only value at which the command keys reach the game.
     */
    public int loadPercent = 1;
    Image splashImage = null;
    public boolean firstStart = true;
    public int progressColor = 0;
    /**
     * Progress bar rectangle one pixel in from the sides and six pixels above the bottom edge,
     * five pixels high; these are set from getWidth and getHeight when the object is built.
     */
    int progressX = 1;
    int progressY = getHeight() - 6;
    int progressWidth = getWidth() - 2;
    int progressHeight = 5;
    int borderColor = 0;
    boolean started = false;
    boolean splashShown = false;
    public boolean pauseRequested = true;
    private boolean paused;
    Image progressImage;
    GameApp parent;
    static final int PHASE_INTRO = 0;
    static final int PHASE_QUESTION = 1;
    static final int PHASE_RESULT = 2;
    static final int ANSWER_0 = 0;
    static final int ANSWER_1 = 1;
    static final int ANSWER_2 = 2;
    static final int ANSWER_3 = 3;
    static final int ANSWER_4 = 4;
    static final int ANSWER_5 = 5;
    /**
     * Answer flow: 0 means answering with the timer running, 1 means sprites are moving, and 2
     * means moving on to the next question or to the end of the round.
     */
    int stepState;
    /**
     * What the current animation is for: 0 is a new question coming in, 1 answers dropped by a
     * hint, 2 a correct answer, 4 a wrong answer, and 3 the end of the round.
     */
    int screenMode;
    /**
     * True when some key was down at the previous update, so a held key triggers an action only
     * once.
     */
    boolean rememberKey;
    boolean hintUsed;
    /**
     * Answers removed by a hint; chooseAnswer ignores them and the selection skips them.
     */
    boolean[] answerDropped;
    boolean lastAnswerCorrect;
    int optionsCount;
    /**
     * Wrong answers allowed before the round ends; updateGame ends it once strikes goes above this
     * value.
     */
    int maxStrikes;
    int answerX;
    int answerY;
    int answerWidth;
    int answerHeight;
    /**
     * Number of questions per level, taken from the first int of each level's index resource.
     */
    int[] questionCounts;
    /**
     * Answers needed in a level before updateGame moves to the next one.
     */
    int[] requiredAnswers;
    /**
     * Per level, one bit per question packed 30 to an int; this is the form saved to and loaded
     * from the record store.
     */
    int[][] usedBits;
    /**
     * Per level and question: 0 means unused, and any other value is the question index that
     * loadQuestion jumps to when its random pick lands on this used question.
     */
    int[][] questionLinks;
    /**
     * Per level, how many questions are marked as used in questionLinks.
     */
    int[] usedCount;
    /**
     * Index in sprites of each answer's first line; answerLineCount gives how many lines follow.
     */
    int[] answerStartIndex;
    int[] answerLineCount;
    int strikes;
    /**
     * Answers given since the last setLevel, compared with requiredAnswers to advance the level.
     */
    int attemptsThisRound;
    /**
     * Screen y of each answer row, read from settings 40 onward.
     */
    int[] answerRowY;
    int level;
    int refreshTick;
    int centerX;
    int centerY;
    int promptX;
    int promptY;
    int endX;
    int endY;
    /**
     * Fixed at 8 by loadLevel; it sets the frame rate (1000 / 8 = 125 ms per frame), the length of
     * sprite moves, and the frame counts of the outcome zoom.
     */
    int rowHeight;
    int correctIndex;
    int questionIndex;
    /**
     * Milliseconds left for the current question; it counts down only while stepState is 0, stops
     * at zero, and the time left is added to the score.
     */
    long questionTimeLimit;
    /**
     * Time allowed per question and base points for a correct answer, one entry per level.
     */
    long[] roundTimes;
    int[] bonusPoints;
    int score;
    /**
     * Hints left; paintGame also draws one cover image per remaining hint from coverX and coverY.
     */
    int hintsLeft;
    int[] coverX;
    int[] coverY;
    int badgeX;
    int badgeY;
    int indicatorX;
    int indicatorY;
    int digitWidth;
    int digitHeight;
    int timerX;
    int timerY;
    int scoreX;
    int scoreY;
    /**
     * updateCounter2 is the frame of the outcome-image zoom and updateCounter3 its step, +1 while
     * the image grows and -1 while it shrinks.
     */
    int updateCounter2;
    int updateCounter3;
    /**
     * Counts paints while the outcome image is fully shown; paintGame sets it to -1 to tell
     * updateGame to go on without a key.
     */
    int updateCounter;
    /**
     * Index of the highlighted answer, moved by up and down and chosen by fire.
     */
    int activeAnswer;
    /**
     * When set, text is drawn into the offscreen images in answerImages instead of painting each
     * sprite every frame.
     */
    boolean useImages;
    /**
     * Only the question text goes to an image; answer sprites are still painted one by one.
     */
    boolean singleImage;
    boolean gameWon;
    /**
     * Set once every question of the level has been used; loadQuestion then steps past the indexes
     * in usedQuestions instead of following questionLinks.
     */
    boolean levelCycled;
    int[] imageHeights;
    boolean softKeyChooses;
    /**
     * Slot 0 holds the question text, slot 2i+1 answer i drawn plain and slot 2i+2 answer i drawn
     * highlighted; with singleImage only slot 0 exists.
     */
    Image[] answerImages;
    TextSprite[] unusedSprites;
    Image coverImage;
    Image backgroundImage;
    Image winImage;
    Image loseImage;
    Image finalImage;
    DigitDisplay badgeDisplay;
    DigitDisplay levelDisplay;
    DigitDisplay scoreDisplay;
    Vector sprites;
    /**
     * Question indexes picked since the last setLevel, as Integer objects.
     */
    public Vector usedQuestions;
    String questionText;
    String[] answerTexts;

    public void setGame(GameApp a) {
        game = a;
        // Makes the pixel buffer cover the whole screen; the buffer arrays themselves are created
        // later by ensureBuffers.
        setViewport(0, 0, getWidth(), getHeight());
    }

    public void paint(Graphics g) {
        // paintGame also moves the outcome-animation counters forward, so each paint is one
        // animation step.
        paintGame(g);
        needsRedraw = true;
    }

    public void playOnce(int id) {
        playSound(id, false);
    }

    public void playSound(int a, boolean b) {
        loadAndPlaySound(a, b, true);
    }

    public void loadAndPlaySound(int a, boolean b, boolean c) {
        // With sound off nothing is loaded or cached, so a later call after sound is turned on
        // loads the resource for the first time.
        if (!game.soundEnabled) {
            return;
        }
        // Every cached player is stopped first, so only one sound plays at a time.
        stopSounds();
        Sound j = null;
        int id = 0;
        // A cached sound is replayed from its stored Sound object; the loop count passed to play
        // is 0 when b is set and 1 otherwise.
        if (soundIds.indexOf(new Integer(a)) > -1) {
            id = ((Integer) soundTypes.elementAt(soundIds.indexOf(new Integer(a)))).intValue();
            try {
                if (b) {
                    ((Sound) soundPlayers.elementAt(soundIds.indexOf(new Integer(a)))).play(0);
                } else {
                    ((Sound) soundPlayers.elementAt(soundIds.indexOf(new Integer(a)))).play(1);
                }
            } catch (Exception exp) {
            }
            return;
        }
        byte[] soundData;

        try {
            // A missing resource or a read failure leaves the caches untouched, so the next call
            // tries to load it again.
            soundData = GameApp.loadBytes(a);
            if (soundData == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        int type = game.getSoundFormat();

        // The id and format are stored before the player is built; a Sound object is created only
        // for formats 2 and 4.
        soundIds.addElement(new Integer(a));

        soundTypes.addElement(new Integer(type));
        if (type == 2) {
            j = new Sound(soundData, 1);
            try {
                soundPlayers.addElement(j);
                if (b) {
                    j.play(0);
                } else {
                    j.play(1);
                }
            } catch (Exception e) {
            }
        } else if (type == 4) {
            j = new Sound(soundData, 5);
            try {
                soundPlayers.addElement(j);
                if (b) {
                    j.play(0);
                } else {
                    j.play(1);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called before every new sound and relies on each cached entry being a Sound.
     */
    public void stopSounds() {

        for (int i = 0; i < soundPlayers.size(); i++) {
            ((Sound) soundPlayers.elementAt(i)).stop();
        }
    }

    public void setViewport(int x, int y, int width, int height) {
        offsetX = x;
        offsetY = y;
        // A size change drops both buffers, and ensureBuffers rebuilds them at the new size on the
        // next draw; moving the offset alone keeps them.
        if (width != bufferWidth || height != bufferHeight) {
            pixelBuffer = rowBuffer = null;
        }
        bufferWidth = width;
        bufferHeight = height;
    }

    /**
     * Allocates lazily, so a canvas that never draws sprites never holds the pixel memory.
     */
    protected void ensureBuffers() {
        if (pixelBuffer == null) {
            pixelBuffer = new short[bufferWidth * bufferHeight];
            if (useRowBuffer) {
                rowBuffer = new short[bufferWidth];
            }
        }
    }

    // Copies a palette-indexed sprite into the pixel buffer; packed sprites hold two 4-bit pixels per byte.
    public void drawPackedSprite(Graphics g, byte[] pixels, boolean packed, int pxW, int pxH, short[] palette, int destX, int destY, boolean flipX, boolean flipY, int clipX, int clipY, int clipW, int clipH) {

        // srcX and srcY are the first source pixel to copy; clipping moves them forward by however
        // many destination pixels fall outside the clip.
        int srcX = 0;
        int srcY = 0;

        // The full sprite size is kept here because pxW and pxH are cut down to the visible part
        // below and flipping needs the full size.
        int packedWidth = pxW;
        int packedSize = pxH;

        destX -= offsetX;
        destY -= offsetY;

        // clipW and clipH are used as the right and bottom edges of the clip rectangle, not as
        // sizes, so they get the same offset as the coordinates and are compared with destX + pxW
        // and destY + pxH.
        clipX -= offsetX;
        clipY -= offsetY;
        clipW -= offsetX;
        clipH -= offsetY;

        if(clipX < 0) {
            clipX = 0;
        }
        if(clipW > bufferWidth) {
            clipW = bufferWidth;
        }
        if(clipY < 0) {
            clipY = 0;
        }
        if(clipH > bufferHeight) {
            clipH = bufferHeight;
        }
        // Top clip: for destY = -3 with clipY = 0 and pxH = 10, pxH becomes 7, srcY becomes 3 and
        // destY becomes 0, so drawing starts at the fourth source row.
        if(destY < clipY) {
            pxH += (destY - clipY);
            if(pxH <= 0) {
                return;
            }

            srcY -= (destY - clipY);
            destY = clipY;
        }
        if(destY + pxH > clipH) {
            pxH = (clipH - destY);
            if(pxH <= 0) {
                return;
            }
        }
        // Left clip works the same way along x; a sprite wholly outside the clip returns before
        // any buffer index is computed.
        if(destX < clipX) {
            pxW += (destX - clipX);
            if(pxW <= 0) {
                return;
            }

            srcX -= (destX - clipX);
            destX = clipX;
        }
        if(destX + pxW > clipW) {
            pxW = clipW - destX;
            if(pxW <= 0) {
                return;
            }
        }

        // n is the first destination index; step is added after each row to jump from the row's
        // last written pixel to the start of the next row.
        int n = (destY * bufferWidth) + destX;
        int step = (bufferWidth - pxW);

        ensureBuffers();

        // Flipping mirrors the start point to the other end of the source, and the loops below
        // then walk the source backwards.
        if(flipY) {
            srcY = packedSize - 1 - srcY;
        }

        if(flipX) {
            srcX = packedWidth - 1 - srcX;
        }

        // Packed rows hold two pixels per byte with s = (packedWidth + 1) / 2 bytes per row; the
        // even pixel is the high nibble and the odd pixel the low nibble.
        if(packed) {
            // e marks a lone pixel at the start of the row in the low nibble of its byte, and f a
            // lone pixel at the end in the high nibble.
            boolean e = (srcX & 0x1) == 0x1;
            boolean f = ((srcX + pxW) & 0x1) == 0x1;
            int s = (packedWidth + 1) >> 1;
            int srcStep;
            int h;

            if(!flipX) {
                // h is first the number of bytes the row touches, and srcStep takes the read
                // position from the end of one row to the start of the next (or the previous row
                // when flipped vertically); e and f are then subtracted so that h counts only full
                // byte pairs.
                h = srcX & 0x1;
                h += (pxW + 1);
                h >>= 1;

                if(!flipY) {
                    srcStep = s;
                    srcStep -= h;
                }
                else {
                    srcStep = -s;
                    srcStep -= h;
                }
            }
            else {
                h = 1;
                h -= (srcX & 0x1);
                h += (pxW + 1);
                h >>= 1;

                srcStep = (flipY ? -s : s) + h;

                e = !e;
                f = !f;
            }

            // Worked case: srcX = 1 and pxW = 4 give e and f both true and h = (1 + 5) / 2 = 3,
            // which becomes 1 after the two decrements; a row then copies the low nibble of byte
            // 0, both nibbles of byte 1 and the high nibble of byte 2, which is four pixels, and
            // srcStep = s - 3 reaches the same column of the next row.
            int srcN = (srcY * s) + (srcX >> 1);
            if(e) {
                h--;
            }

            if(f) {
                h--;
            }
            int idx;
            if(!flipX) {
                for(int y = pxH; y > 0; --y) {
                    if(e) {
                        // The high nibble indexes palette unshifted (v & 0xF0 gives 0, 16, ...
                        // 240) and the low nibble gives 0 to 15, so palette needs entries at both
                        // sets of positions; a palette value of 0 is treated as transparent and
                        // leaves the buffer as it is.
                        if( (idx = palette[pixels[srcN++] & 0x0F]) != 0) {
                            pixelBuffer[n] = (short)idx;
                        }
                        n++;
                    }

                    for(int x = h; x > 0; --x) {
                        int v = pixels[srcN++];
                        if( (idx = palette[v & 0xF0]) != 0) {
                            pixelBuffer[n] = (short)idx;
                        }
                        n++;
                        if( (idx = palette[v & 0x0F]) != 0) {
                            pixelBuffer[n] = (short)idx;
                        }
                        n++;
                    }

                    if(f) {
                        if( (idx = palette[pixels[srcN++] & 0xF0]) != 0) {
                            pixelBuffer[n] = (short)idx;
                        }
                        n++;
                    }

                    n += step;
                    srcN += srcStep;
                }
            }
            else {
                // Mirrored copy: bytes are read backwards and each byte gives its low nibble
                // before its high nibble, so the pixel order inside a byte is reversed too.
                for(int y = pxH; y > 0 ; --y) {
                    if(e) {
                        if( (idx = palette[pixels[srcN--] & 0xF0]) != 0) {
                            pixelBuffer[n] = (short)idx;
                        }
                        n++;
                    }

                    for(int x = h; x > 0 ; --x) {
                        int v = pixels[srcN--];
                        if( (idx = palette[v & 0x0F]) != 0) {
                            pixelBuffer[n] = (short)idx;
                        }
                        n++;
                        if( (idx = palette[v & 0xF0]) != 0) {
                            pixelBuffer[n] = (short)idx;
                        }
                        n++;
                    }

                    if(f) {
                        if( (idx = palette[pixels[srcN--] & 0x0F]) != 0) {
                            pixelBuffer[n] = (short)idx;
                        }
                        n++;
                    }

                    n += step;
                    srcN += srcStep;
                }
            }
        }
        else {
            // Unpacked sprites use one byte per pixel, and each byte value is used directly as the
            // palette index.
            int srcStep;

            if(!flipX) {
                if(!flipY) {
                    srcStep = packedWidth;
                    srcStep -= pxW;
                }
                else {
                    srcStep = -packedWidth;
                    srcStep -= pxW;
                }
            }
            else {
                // For a horizontal flip the row is read backwards, so adding pxW undoes the row's
                // decrements before moving on by one row.
                srcStep = flipY ? -packedWidth : packedWidth;
                srcStep += pxW;
            }
            int idx;
            int srcN = (srcY * packedWidth) + srcX;
            if(!flipX) {
                for(int y = pxH; y > 0; --y) {
                    for(int x = pxW; x > 0 ; --x) {
                        if( (idx = palette[pixels[srcN++]]) != 0) {
                            pixelBuffer[n] = (short)idx;
                        }
                        n++;
                    }

                    n += step;
                    srcN += srcStep;
                }
            }
            else {
                for(int y = pxH; y > 0; --y) {
                    for(int x = pxW; x > 0 ; --x) {
                        if( (idx = palette[pixels[srcN--]]) != 0) {
                            pixelBuffer[n] = (short)idx;
                        }
                        n++;
                    }

                    n += step;
                    srcN += srcStep;
                }
            }
        }
        dirty = true;
    }

    // Same as drawPackedSprite but scales to w x h using 16.16 fixed-point source steps.
    public void drawScaledSprite(Graphics g, byte[] pixels, boolean packed, int pxW, int pxH, short[] palette, int destX, int destY, int w, int h, boolean flipX, boolean flipY, int clipX, int clipY, int clipW, int clipH) {

        // Scales the sprite to w by h by walking the source in 16.16 fixed point; xDiff and n are
        // the source steps per destination pixel across and down.
        int packedWidth = pxW;
        int packedSize = pxH;

        int srcX = 0;
        int srcY = 0;
        int n;
        int xDiff;

        // A zero target size returns early, which also avoids dividing by zero in the step
        // calculation below.
        if(w == 0 || h == 0) {
            return;
        }

        // Example: a 16-pixel-wide source drawn 32 wide gives xDiff = (16 << 16) / 32 = 0x8000,
        // half a source pixel per destination pixel, so each source pixel shows twice.
        xDiff = (packedWidth << 16) / w;
        n = (packedSize << 16) / h;

        destX -= offsetX;
        destY -= offsetY;

        clipX -= offsetX;
        clipY -= offsetY;
        clipW -= offsetX;
        clipH -= offsetY;
        if(clipX < 0) {
            clipX = 0;
        }
        if(clipW > bufferWidth) {
            clipW = bufferWidth;
        }
        if(clipY < 0) {
            clipY = 0;
        }
        if(clipH > bufferHeight) {
            clipH = bufferHeight;
        }
        if(destY < clipY) {
            h += (destY - clipY);
            if(h <= 0) {
                return;
            }

            // Clipping moves the fixed-point source start forward by the skipped destination rows
            // (or columns, below) times the step, so the visible part stays in the same place as
            // without clipping.
            srcY += (clipY - destY) * n;
            destY = clipY;
        }
        if(destY + h > clipH) {
            h = (clipH - destY);
            if(h <= 0) {
                return;
            }
        }
        if(destX < clipX) {
            w += (destX - clipX);
            if(w <= 0) {
                return;
            }

            srcX += (clipX - destX) * xDiff;
            destX = clipX;
        }
        if(destX + w > clipW) {
            w = (clipW - destX);
            if(w <= 0) {
                return;
            }
        }

        int step = destY * bufferWidth + destX;
        int colStep = bufferWidth - w;
        // A flip starts at the far edge of the last source pixel (size - 1 plus 0xFFFF in the
        // fraction) and negates the step, so the source is walked backwards with no pixel lost at
        // the edge.
        if(flipX) {
            srcX = ((packedWidth - 1) << 16) + 0xFFFF - srcX;
            xDiff = -xDiff;
        }
        if(flipY) {
            srcY = ((packedSize - 1) << 16) + 0xFFFF - srcY;
            n = -n;
        }

        ensureBuffers();

        int srcN;
        if(packed) {
            int length = (packedWidth + 1) >> 1;
            short pix;
            for(int y = h; y > 0 ; --y) {
                // The source row comes from the integer part of srcY; in packed data xIdx >> 17 is
                // the byte (pixel / 2) and bit 16 is the pixel's parity, picking the high nibble
                // for even pixels and the low nibble for odd ones.
                srcN = (srcY >> 16) * length;
                int xIdx = srcX;

                for(int x = w; x > 0 ; --x) {
                    if( (xIdx & 0x00010000) == 0) {
                        pix = palette[pixels[srcN + (xIdx >> 17)] & 0xF0];
                    }
                    else {
                        pix = palette[pixels[srcN + (xIdx >> 17)] & 0x0F];
                    }
                    if(pix != 0) {
                        pixelBuffer[step] = pix;
                    }

                    step++;
                    xIdx += xDiff;
                }
                srcY += n;
                step += colStep;
            }
        }
        else {
            short pix;
            for(int y = h; y > 0 ; --y) {
                // Unpacked rows use the integer part xIdx >> 16 as the pixel offset within the
                // row.
                srcN = (srcY >> 16) * packedWidth;

                int xIdx = srcX;
                for(int x = w; x > 0 ; --x) {
                    pix = palette[pixels[srcN + (xIdx >> 16)]];
                    if(pix != 0) {
                        pixelBuffer[step] = pix;
                    }
                    step++;
                    xIdx += xDiff;
                }

                srcY += n;
                step += colStep;
            }
        }
        dirty = true;
    }

    public void onVisibilityChanged(boolean visible) {
    }

    public void loadResources(GameApp g) {
        setGame(g);
        // Loads resource 5 as raw bytes and reads the two extra key codes from settings 5000 and
        // 5001.
        settingsBytes = GameApp.loadBytes(5);
        int j;
        for (j = 0; j < SLOT_COUNT; j = j + 1) {
            fireKeyCodes[j] = g.getSetting(5000 + j);
            // Settings come back as unsigned 16-bit values, so anything above 32767 is turned into
            // its signed form: 65530 becomes -6.
            if (fireKeyCodes[j] > 32767) {
                fireKeyCodes[j] = fireKeyCodes[j] - 65536;
            }
        }
    }

    public void setFrameDelay(int fps) {
        // Integer milliseconds per frame: 8 gives 125; an fps of 0 throws ArithmeticException.
        frameDelay = 1000 / fps;
    }

    public void gameLoop() {
        // Each pass measures the time since the last pass, updates, paints synchronously with
        // serviceRepaints, and sleeps for the rest of the frame.
        long startTime = System.currentTimeMillis();
        long beatValue = 5;
        while (Thread.currentThread() == gameThread && gameThread != null) {
            long newTime = System.currentTimeMillis();
            long deltaInt = (int) (newTime - startTime);
            startTime = newTime;
            // needsRedraw is set only in paint, so an update that has not yet been painted is not
            // followed by another one, and the counters that paintGame moves stay one step per
            // update.
            if (needsRedraw || !alwaysRender) {
                updateGame(deltaInt);
            }
            needsRedraw = false;
            repaint();
            serviceRepaints();
            try {
                // The sleep is at least 5 ms: with frameDelay 125, a 40 ms frame sleeps 85 ms and
                // a 130 ms frame sleeps 5 ms.
                Thread.sleep(Math.max(beatValue, frameDelay - (System.currentTimeMillis() - newTime)));
            } catch (Exception e) {
                System.out.println("ERROR: " + e);
            }
        }
    }

    public long getKeyState() {
        return keyState;
    }

    public void setAltKeyMode(boolean a) {
        altKeyMode = a;
    }

    public void keyPressed(int a) {
        int gameKeyCode = 0;
        // The two configured key codes are checked first, so they take precedence if they match a
        // digit or star or pound code.
        if (a == fireKeyCodes[0]) {
            keyState |= KEY_BIT14;
        } else if (a == fireKeyCodes[1]) {
            keyState |= KEY_BIT15;
        } else if (a == Canvas.KEY_NUM0) {
            keyState |= KEY_0;
        } else if (a == Canvas.KEY_NUM1) {
            keyState |= KEY_1;
        } else if (a == Canvas.KEY_NUM2) {
            keyState |= KEY_2;
        } else if (a == Canvas.KEY_NUM3) {
            keyState |= KEY_3;
        } else if (a == Canvas.KEY_NUM4) {
            keyState |= KEY_4;
        } else if (a == Canvas.KEY_NUM5) {
            keyState |= KEY_5;
        } else if (a == Canvas.KEY_NUM6) {
            keyState |= KEY_6;
        } else if (a == Canvas.KEY_NUM7) {
            keyState |= KEY_7;
        } else if (a == Canvas.KEY_NUM8) {
            keyState |= KEY_8;
        } else if (a == Canvas.KEY_NUM9) {
            keyState |= KEY_9;
        } else if (a == Canvas.KEY_POUND) {
            keyState |= KEY_POUND;
        } else if (a == Canvas.KEY_STAR) {
            keyState |= KEY_STAR;
        } else {
            // Any other key is turned into a game action; if getGameAction throws, the code stays
            // 0 and no bit is set.
            try {
                gameKeyCode = getGameAction(a);
            } catch (Exception ex) {

            }
            // Without alt mode the direction keys set the digit bits that sit in the same places
            // on the keypad (left 4, right 6, up 2, down 8, fire 5), so updateGame sees them as
            // digit presses.
            if (gameKeyCode == Canvas.LEFT) {
                if (altKeyMode) {
                    keyState |= KEY_BIT22;
                } else {
                    keyState |= KEY_4;
                }
            } else if (gameKeyCode == Canvas.RIGHT) {
                if (altKeyMode) {
                    keyState |= KEY_BIT23;
                } else {
                    keyState |= KEY_6;
                }
            } else if (gameKeyCode == Canvas.UP) {
                if (altKeyMode) {
                    keyState |= KEY_BIT24;
                } else {
                    keyState |= KEY_2;
                }
            } else if (gameKeyCode == Canvas.DOWN) {
                if (altKeyMode) {
                    keyState |= KEY_BIT25;
                } else {
                    keyState |= KEY_8;
                }
            } else if (gameKeyCode == Canvas.FIRE) {
                if (altKeyMode) {
                    keyState |= KEY_BIT26;
                } else {
                    keyState |= KEY_5;
                }
            }
        }
        // Every press that set a bit is passed on, so the first extra key can act at once even
        // while the game loop is waiting.
        if (keyState != 0) {
            handleBackKey(keyState);
        }
    }

    public final void keyReleased(int a) {
        // Any release zeroes keyState, so every bit counts as released at that moment; the
        // bit-by-bit clears that follow work on this zeroed value.
        keyState = 0;
        int gameKeyCode = 0;
        try {
            gameKeyCode = getGameAction(a);
        } catch (Exception ex) {
        }
        if (gameKeyCode == Canvas.LEFT) {
            if (altKeyMode) {
                keyState &= ~KEY_BIT22;
            } else {
                keyState &= ~KEY_4;
            }
        } else if (gameKeyCode == Canvas.RIGHT) {
            if (altKeyMode) {
                keyState &= ~KEY_BIT23;
            } else {
                keyState &= ~KEY_6;
            }
        } else if (gameKeyCode == Canvas.UP) {
            if (altKeyMode) {
                keyState &= ~KEY_BIT24;
            } else {
                keyState &= ~KEY_2;
            }
        } else if (gameKeyCode == Canvas.DOWN) {
            if (altKeyMode) {
                keyState &= ~KEY_BIT25;
            } else {
                keyState &= ~KEY_8;
            }
        } else if (gameKeyCode == Canvas.FIRE) {
            if (altKeyMode) {
                keyState &= ~KEY_BIT26;
            } else {
                keyState &= ~KEY_5;
            }
        }
        if (a == Canvas.KEY_NUM0) {
            keyState &= ~KEY_0;
        } else if (a == Canvas.KEY_NUM1) {
            keyState &= ~KEY_1;
        } else if (a == Canvas.KEY_NUM2) {
            keyState &= ~KEY_2;
        } else if (a == Canvas.KEY_NUM3) {
            keyState &= ~KEY_3;
        } else if (a == Canvas.KEY_NUM4) {
            keyState &= ~KEY_4;
        } else if (a == Canvas.KEY_NUM5) {
            keyState &= ~KEY_5;
        } else if (a == Canvas.KEY_NUM6) {
            keyState &= ~KEY_6;
        } else if (a == Canvas.KEY_NUM7) {
            keyState &= ~KEY_7;
        } else if (a == Canvas.KEY_NUM8) {
            keyState &= ~KEY_8;
        } else if (a == Canvas.KEY_NUM9) {
            keyState &= ~KEY_9;
        } else if (a == Canvas.KEY_POUND) {
            keyState &= ~KEY_POUND;
        } else if (a == Canvas.KEY_STAR) {
            keyState &= ~KEY_STAR;
        } else if (a == fireKeyCodes[0]) {
            keyState &= ~KEY_BIT14;
        } else if (a == fireKeyCodes[1]) {
            keyState &= ~KEY_BIT15;
        }
        // handleKeyPresses only acts when the game's inputState is 7.
        handleKeyPresses(keyState);
    }

    public void attachGame(GameApp a) {
        loadResources(a);
    }

    public void handleBackKey(long a) {
        // The first extra key (bit 14) issues command 1 to the game only after loading, and
        // keyState is cleared either way so updateGame never sees that key.
        if ((a & KEY_BIT14) > 0) {
            if (loadPercent == 0) {
                game.handleCommand(1);
            }
            keyState = 0;
        }
    }

    public void handleKeyPresses(long a) {
        // With inputState 7 every key release marks a pause request and, once loading is over,
        // issues command 1.
        if (game.inputState == 7) {
            pauseRequested = true;
            if (loadPercent == 0) {
                game.handleCommand(1);
            }
            keyState = 0;
        }
    }

    public void startThread() {
        // The first call starts the splash and loading thread; every later call drops that thread
        // and starts a new game-loop thread.
        if (firstStart) {
            firstStart = false;
            repaintThread = new Thread(this);
            repaintThread.start();
        } else {
            repaintThread = null;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void stopThread() {
        // Setting gameThread to null ends gameLoop at its next check; the threads themselves are
        // not interrupted.
        gameThread = null;
        repaintThread = null;
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        // The same run method serves both threads, so the branch is chosen by which thread is
        // running.
        if (currentThread == repaintThread) {
            showSplash();
        } else if (currentThread == gameThread) {
            // The splash and progress images are released before the loop starts so their memory
            // can be reclaimed.
            splashImage = null;
            progressImage = null;
            System.gc();
            gameLoop();
        }
    }

    public void showSplash() {
        try {
            // The first splash image is shown for two seconds only once per canvas; a failure
            // while loading or sleeping is ignored and loading goes on.
            if (!splashShown) {
                splashImage = game.loadImage(0);
                if (splashImage != null) {
                    repaint();
                    Thread.sleep(2000);
                }
                splashShown = true;
            }
        } catch (Exception e) {
        }
        splashImage = game.loadImage(2);
        // progressImage keeps the part of the loading background under the bar, so at 100 percent
        // drawLoadingScreen can cover the bar with the original picture.
        progressImage = Image.createImage(progressWidth, progressHeight);
        progressImage.getGraphics().drawImage(splashImage, -progressX, -progressY, Graphics.LEFT | Graphics.TOP);
        repaint();
        // resourcesLoaded makes sure loadLevel runs once per game even if the splash thread runs
        // again.
        if (game.resourcesLoaded == false) {
            loadLevel();
            game.resourcesLoaded = true;
        }
    }

    public void setLoadPercent(int percent) {
        // Repaints synchronously and sleeps 10 ms so the bar is drawn while loadLevel is still
        // busy on the same thread.
        loadPercent = percent;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }

    public void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // Only screen 7 shows loading; the splash image is drawn once centred on black and then
        // released, and later paints draw only the bar on top of it.
        if (game.screenId == 7) {
            if (splashImage != null) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                splashImage = null;
            }
            if (loadPercent == 100) {
                if (progressImage != null) {
                    g.drawImage(progressImage, progressX, progressY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (loadPercent > 0) {
                g.setColor(progressColor);
                // The bar width runs one percent behind: with progressWidth 174, 50 percent fills
                // 49 * 174 / 100 = 85 pixels.
                g.fillRect(progressX, progressY, ((loadPercent - 1) * progressWidth) / 100, progressHeight);
                g.setColor(borderColor);
                g.drawRect(progressX, progressY, progressWidth - 1, progressHeight - 1);
            }
        }
    }

    public void playIfEnabled(int s) {
        if (game.soundEnabled) {
            playOnce(s);
        }
    }

    public QuizCanvas(GameApp midlet) {
        // attachGame reaches setGame through loadResources, so game is set before anything else
        // uses it.
        attachGame(midlet);
        parent = midlet;
    }

    public void loadLevel() {
        // rowHeight is set before setFrameDelay so the frame rate follows it.
        rowHeight = 8;
        setFrameDelay(rowHeight);
        questionCounts = new int[3];
        roundTimes = new long[3];
        bonusPoints = new int[3];
        coverX = new int[3];
        coverY = new int[3];
        requiredAnswers = new int[3];
        setLoadPercent(10);
        // Numbered settings fill the layout: answer area, per-level times and points, cover,
        // badge, level and digit positions, and the number of answers needed per level.
        optionsCount = game.getSetting(1);
        answerWidth = game.getSetting(2);
        answerHeight = game.getSetting(3);
        answerX = game.getSetting(4);
        answerY = game.getSetting(5);
        roundTimes[0] = game.getSetting(6);
        roundTimes[1] = game.getSetting(7);
        roundTimes[2] = game.getSetting(8);
        bonusPoints[0] = game.getSetting(9);
        bonusPoints[1] = game.getSetting(10);
        bonusPoints[2] = game.getSetting(11);
        for (int i = 0; i < 3; i++) {
            coverX[i] = game.getSetting(12 + i * 2);
            coverY[i] = game.getSetting(13 + i * 2);
        }
        badgeX = game.getSetting(20);
        badgeY = game.getSetting(21);
        int badgeWidth = game.getSetting(22);
        int badgeHeight = game.getSetting(23);
        indicatorX = game.getSetting(24);
        indicatorY = game.getSetting(25);
        int levelWidth = game.getSetting(26);
        int levelHeight = game.getSetting(27);
        digitWidth = game.getSetting(28);
        digitHeight = game.getSetting(29);
        timerX = game.getSetting(32);
        timerY = game.getSetting(33);
        scoreX = game.getSetting(30);
        scoreY = game.getSetting(31);
        requiredAnswers[0] = game.getSetting(37);
        requiredAnswers[1] = game.getSetting(38);
        requiredAnswers[2] = game.getSetting(39);
        // Sized by optionsCount, which must be known before the answer rows are read.
        answerRowY = new int[optionsCount];
        for (int i = 0; i < optionsCount; i++) {
            answerRowY[i] = game.getSetting(40 + i);
        }
        TextSprite.charSpacing = game.getSetting(34);
        TextSprite.lineSpacing = game.getSetting(35);
        // Setting 52 forces useImages as well, because the single question image still needs the
        // offscreen path.
        if (game.getSetting(50) == 1) {
            useImages = true;
        }
        if (game.getSetting(51) == 1) {
            softKeyChooses = true;
        }
        if (game.getSetting(52) == 1) {
            singleImage = true;
            useImages = true;
        }

        // Alt mode puts up, down and fire on bits 24, 25 and 26, which updateGame reads for moving
        // the selection and choosing an answer.
        setAltKeyMode(true);
        setLoadPercent(20);
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        promptX = getWidth() / 2;
        promptY = getHeight() / 2 + 24;

        endX = getWidth() / 2;
        endY = getHeight() / 2;
        maxStrikes = 1;
        answerTexts = new String[optionsCount];
        usedQuestions = new Vector();
        System.gc();
        setLoadPercent(30);
        imageHeights = new int[2];
        // One image is enough in single-image mode; otherwise slot 0 plus a plain and a
        // highlighted image per answer.
        if (singleImage) {
            answerImages = new Image[1];
        } else {
            answerImages = new Image[(optionsCount * 2) + 1];
        }
        TextSprite.init(game, this, game.getSetting(18), game.getSetting(19));
        if (useImages) {
            // The question image reaches from the answer area's top down by answerHeight -
            // answerRowY[0]; each answer image is as tall as the gap between the first two rows,
            // so this needs at least two answers.
            imageHeights[0] = answerHeight - answerRowY[0];
            imageHeights[1] = answerRowY[1] - answerRowY[0];
            answerImages[0] = Image.createImage(answerWidth, imageHeights[0]);
            if (!singleImage) {
                for (int i = 1; i <= optionsCount * 2; i = i + 2) {
                    answerImages[i] = Image.createImage(answerWidth, imageHeights[1]);
                    answerImages[i + 1] = Image.createImage(answerWidth, imageHeights[1]);
                }
            }
        }
        System.gc();
        setLoadPercent(40);
        try {
            // Only the first int of each index resource (33, 35, 37) is read here, as the level's
            // question count; a failure leaves the remaining counts at 0.
            DataInputStream stream = new DataInputStream(GameApp.openResource(33));
            questionCounts[0] = stream.readInt();
            stream.close();
            DataInputStream stream1 = new DataInputStream(GameApp.openResource(35));
            questionCounts[1] = stream1.readInt();
            stream1.close();
            DataInputStream stream2 = new DataInputStream(GameApp.openResource(37));
            questionCounts[2] = stream2.readInt();
            stream2.close();
        } catch (Exception e) {
        }
        System.gc();
        setLoadPercent(50);
        usedCount = new int[3];
        usedBits = new int[3][];
        // Rounds up to whole 30-bit words: 75 questions need (75 + 29) / 30 = 3 ints.
        usedBits[0] = new int[(questionCounts[0] + 29) / 30];
        usedBits[1] = new int[(questionCounts[1] + 29) / 30];
        usedBits[2] = new int[(questionCounts[2] + 29) / 30];
        questionLinks = new int[3][];
        questionLinks[0] = new int[questionCounts[0]];
        questionLinks[1] = new int[questionCounts[1]];
        questionLinks[2] = new int[questionCounts[2]];
        answerStartIndex = new int[optionsCount];
        answerLineCount = new int[optionsCount];
        answerDropped = new boolean[optionsCount];
        sprites = new Vector();
        System.gc();
        setLoadPercent(60);
        coverImage = game.loadImage(17);
        setLoadPercent(70);
        backgroundImage = game.loadImage(19);
        System.gc();
        setLoadPercent(80);
        winImage = game.loadImage(23);
        loseImage = game.loadImage(24);
        System.gc();
        setLoadPercent(90);
        finalImage = game.loadImage(65);
        badgeDisplay = new DigitDisplay(game.loadImage(20), badgeHeight, badgeWidth);
        levelDisplay = new DigitDisplay(game.loadImage(21), levelHeight, levelWidth);
        scoreDisplay = new DigitDisplay(game.loadImage(22), digitWidth, digitHeight);
        // 100 paints the saved strip over the bar, then 0 marks loading as finished so the command
        // keys start working.
        setLoadPercent(100);
        setLoadPercent(0);
    }

    public void startRound() {
        // Needs the arrays from loadLevel; loadRecords brings back the used-question marks before
        // the first question is picked.
        score = 0;
        strikes = 0;
        setLevel(0);
        hintsLeft = 3;
        gameWon = false;
        loadRecords();
        loadQuestion();
    }

    // Stores one bit per used question, 30 questions per int, for each of the three levels.
    public void saveRecords() {
        try {
            // saveDigit is the bit of the current question inside its word; for question 31 it has
            // been reset at 30 and doubled once, giving bit value 2 of word 1.
            int saveDigit = 1;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < questionCounts[i]; j++) {
                    // Each group of 30 questions starts a fresh word and bit value. The words are
                    // rebuilt from questionLinks, so a question counts as used exactly when its
                    // link is nonzero.
                    if (j % 30 == 0) {
                        saveDigit = 1;
                        usedBits[i][j / 30] = 0;
                    }
                    if (questionLinks[i][j] != 0) {
                        usedBits[i][j / 30] = usedBits[i][j / 30] | saveDigit;
                    }
                    saveDigit = saveDigit * 2;
                }

                // Words are written in level order, so the record is the concatenation of the
                // three levels' usedBits arrays.
                for (int j = 0; j < usedBits[i].length; j++) {
                    dos.writeInt(usedBits[i][j]);
                }
            }

            // All data lives in record 1: it is added when the store is empty and overwritten
            // after that.
            RecordStore rms = RecordStore.openRecordStore("QuestionData", true);
            if (rms.getNumRecords() == 0) {
                rms.addRecord(bos.toByteArray(), 0, bos.size());
                rms.closeRecordStore();
                return;
            }
            rms.setRecord(1, bos.toByteArray(), 0, bos.size());
            rms.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadRecords() {
        int loadDigit = 1;
        int loadI = 0;
        int loadJ = 0;
        try {
            RecordStore rms = RecordStore.openRecordStore("QuestionData", true);
            // The record is read with the current usedBits sizes, so it only fits if the question
            // counts still match those it was saved with.
            if (rms.getNumRecords() != 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
                rms.closeRecordStore();
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < usedBits[i].length; j++) {
                        usedBits[i][j] = dis.readInt();
                    }
                }
            } else {
                rms.closeRecordStore();
                for (int i = 0; i < 3; i++) {
                    usedCount[i] = 0;
                    for (int j = 0; j < questionCounts[i]; j++) {
                        questionLinks[i][j] = 0;
                    }
                }
            }
        } catch (Exception eLoad) {
            eLoad.printStackTrace();
        }
        // Rebuilds questionLinks from the bits: the k-th used question in index order gets link
        // count - k; with 10 questions and 2 and 5 used, question 2 links to 9 and question 5 to
        // 8.
        for (loadI = 0; loadI < 3; loadI++) {
            usedCount[loadI] = 0;
            for (loadJ = 0; loadJ < questionCounts[loadI]; loadJ++) {
                if (loadJ % 30 == 0) {
                    loadDigit = 1;
                }
                if ((usedBits[loadI][loadJ / 30] & loadDigit) != 0) {
                    usedCount[loadI]++;
                    questionLinks[loadI][loadJ] = questionCounts[loadI] - usedCount[loadI];
                } else {
                    questionLinks[loadI][loadJ] = 0;
                }
                loadDigit = loadDigit * 2;
            }
        }
    }

    public void showOutcome(int answer, boolean correct) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        clearTextImages();
        // Question lines leave sideways, even ones to the right and odd ones to the left.
        for (int i = 0; i < answerStartIndex[0]; i++) {
            TextSprite sprite = (TextSprite) sprites.elementAt(i);
            if (i % 2 == 0) {
                sprite.scrollSprite(sprite.x, sprite.y, screenWidth, sprite.y, rowHeight, 0);
            } else {
                sprite.scrollSprite(sprite.x, sprite.y, -screenWidth, sprite.y, rowHeight, 0);
            }
            setSpritePlain(sprite, true);
        }
        // Lines of the answers before the chosen one, and below the lines after it up to the end
        // of answer 3, fall to the bottom; this relies on there being at least four answers.
        for (int i = answerStartIndex[0]; i < answerStartIndex[answer]; i++) {
            TextSprite sprite = (TextSprite) sprites.elementAt(i);
            sprite.scrollSprite(sprite.x, sprite.y, sprite.x, screenHeight, rowHeight, 0);
            setSpritePlain(sprite, true);
        }
        for (int i = answerStartIndex[answer] + answerLineCount[answer]; i < answerStartIndex[3] + answerLineCount[3]; i++) {
            TextSprite sprite = (TextSprite) sprites.elementAt(i);
            sprite.scrollSprite(sprite.x, sprite.y, sprite.x, screenHeight, rowHeight, 0);
            setSpritePlain(sprite, true);
        }
        // The chosen answer's lines are centred as a block on the screen: each line is centred
        // across, the block is centred down, and the move starts after rowHeight / 2.
        int lineY = centerY - TextSprite.lineHeight * answerLineCount[answer] / 2;
        for (int i = answerStartIndex[answer]; i < answerStartIndex[answer] + answerLineCount[answer]; i++) {
            TextSprite sprite = (TextSprite) sprites.elementAt(i);
            sprite.scrollSprite(sprite.x, sprite.y, centerX - sprite.getStringLength() / 2, lineY, rowHeight, rowHeight / 2);
            setSpritePlain(sprite, true);
            lineY = lineY + TextSprite.lineHeight;
        }
        if (correct) {
            screenMode = 2;
        } else {
            screenMode = 4;
        }
        stepState = 1;
        refreshTick = 0;
        updateCounter2 = 0;
        updateCounter3 = 1;
        // With per-answer images only the chosen answer's lines are kept, by removing the tail
        // first and then the head, so sprites then holds just those lines and refreshImages draws
        // them into slot 1.
        if (useImages && !singleImage) {
            int saveI = sprites.size() - (answerStartIndex[answer] + answerLineCount[answer]);
            for (int i = 0; i < saveI; i++) {
                sprites.removeElementAt(answerStartIndex[answer] + answerLineCount[answer]);
            }
            saveI = answerStartIndex[answer];
            for (int i = 0; i < saveI; i++) {
                sprites.removeElementAt(0);
            }
        }
        refreshImages();
    }

    public void endRound(boolean lost) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        clearTextImages();
        // Sprites already off screen are removed; i is stepped back because removal shifts the
        // next sprite into the current index.
        for (int i = 0; i < sprites.size(); i++) {
            TextSprite sprite = (TextSprite) sprites.elementAt(i);
            if (sprite.x <= -screenWidth |
                    sprite.x >= screenWidth |
                    sprite.y <= -TextSprite.lineHeight |
                    sprite.y >= screenHeight) {
                sprites.removeElementAt(i);
                i--;
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            TextSprite sprite = (TextSprite) sprites.elementAt(i);
            if (i % 2 == 0) {
                // Remaining lines leave alternately right and left, each starting rowHeight / 2
                // frames after the one before.
                sprite.scrollSprite(sprite.x, sprite.y, screenWidth, sprite.y, rowHeight, (i * rowHeight / 2));
            } else {
                sprite.scrollSprite(sprite.x, sprite.y, -screenWidth, sprite.y, rowHeight, (i * rowHeight / 2));
            }
        }
        TextSprite message = new TextSprite();
        // A loss shows text 201 and a win an empty message, while paintGame shows finalImage on a
        // win.
        if (lost) {
            message.setText(parent.getText(201));
            updateCounter2 = 0;
            updateCounter3 = 1;
            gameWon = false;
            playIfEnabled(163);
        } else {
            message.setText("");
            updateCounter2 = 0;
            updateCounter3 = 1;
            gameWon = true;
            playIfEnabled(167);
        }
        int messageX = endX - message.getStringLength() / 2;
        // The message falls from above to the middle and starts only after every other sprite has
        // started, taking twice the usual move time.
        message.scrollSprite(messageX, -TextSprite.lineHeight, messageX, endY - TextSprite.lineHeight / 2, rowHeight * 2, sprites.size() * rowHeight / 2);
        sprites.addElement(message);
        stepState = 1;
        screenMode = 3;
        refreshTick = 0;
        refreshImages();
        // Used-question marks are saved only when a round ends.
        saveRecords();
    }

    public void setLevel(int i) {
        // Out-of-range levels are ignored, so setLevel(level + 1) past level 2 changes nothing.
        if (i < 0 | i > 2) {
            return;
        }
        level = i;
        attemptsThisRound = 0;
        usedQuestions.removeAllElements();
        levelCycled = false;
    }

    public void chooseAnswer(int i) {
        if (answerDropped[i]) {
            // A dropped answer can't be chosen, so pressing its digit does nothing.
            return;
        }
        updateCounter = 0;
        // attemptsThisRound counts every answer and is compared with requiredAnswers to advance
        // the level.
        attemptsThisRound++;
        usedCount[level]++;
        // Marks the question as used with the link count - usedCount, the next index down from the
        // top; loadQuestion follows this when its pick lands here.
        questionLinks[level][questionIndex] = questionCounts[level] - usedCount[level];
        // showOutcome starts the animation before lastAnswerCorrect is set; the field is read
        // later by updateGame.
        showOutcome(i, i == correctIndex);
        if (i != correctIndex) {
            lastAnswerCorrect = false;
        } else {
            lastAnswerCorrect = true;
        }
        // Every question of this level has been used: start the cycle over.
        if (usedCount[level] == questionCounts[level]) {
            levelCycled = true;
            for (int j = 0; j < questionCounts[level]; j++) {
                questionLinks[level][j] = 0;
            }
            usedCount[level] = 0;
            return;
        }
    }

    public boolean isQuestionUsed(int i) {
        // Linear search over the boxed indexes.
        for (int j = 0; j < usedQuestions.size(); j++) {
            if (((Integer) usedQuestions.elementAt(j)).intValue() == i) {
                return true;
            }
        }
        return false;
    }

    public void loadQuestion() {
        DataInputStream questionInput, questionFile;
        clearTextImages();
        sprites.removeAllElements();
        // Level L keeps its question data in resource 32 + 2L and its offset index in 33 + 2L.
        questionInput = new DataInputStream(GameApp.openResource(32 + level * 2));
        questionFile = new DataInputStream(GameApp.openResource(33 + level * 2));
        int index = 0;
        try {
            // The pick is drawn from a range that shrinks as questions are used; the links then
            // send a pick that lands on a used question on to one that is still free.
            questionIndex = GameApp.random(questionCounts[level] - usedCount[level]);
            if (levelCycled) {
                // After a full cycle, the pick moves up past indexes already used since setLevel
                // and goes back to 0 if it runs past the end.
                while (isQuestionUsed(questionIndex)) {
                    questionIndex++;
                }
                if (questionIndex >= questionCounts[level]) {
                    questionIndex = 0;
                }
            } else {
                while (questionLinks[level][questionIndex] != 0) {
                    questionIndex = questionLinks[level][questionIndex];
                }
            }
            usedQuestions.addElement(new Integer(questionIndex));
            // The index resource starts with the question count, so entry q for q at least 1 is
            // the data offset of question q, and question 0 always starts at offset 0.
            if (questionIndex != 0) {
                questionFile.skip(questionIndex * 4);
                index = questionFile.readInt();
            }
            questionInput.skip(index);
            questionText = questionInput.readUTF();
            // The first answer read is the correct one; answers are shuffled into random slots.
            int[] positions = new int[optionsCount];
            for (int j = 0; j < optionsCount; j = j + 1) {
                int rand;
                // Same link trick as questionLinks: a taken slot points to another slot. For 4
                // answers, picks 2, 2, 0, 0 fill slots 2, then 3 (via 2 to 3), then 0, then 1 (via
                // 0 to 1).
                for (rand = GameApp.random(optionsCount - j); positions[rand] != 0; rand = positions[rand]) {
                }
                // Each answer gets its slot number as a label, such as "3.Paris".
                answerTexts[rand] = (rand + 1) + "." + questionInput.readUTF();
                positions[rand] = optionsCount - 1 - j;
                if (j == 0) {
                    correctIndex = rand;
                }
            }
            questionInput.close();
            questionFile.close();
        } catch (Exception e) {
            // On a read error the trace is printed and layout goes on with whatever question text
            // and answers were set before.
            e.printStackTrace();
        }
        // Question lines start at answerY and are added first.
        layoutLines(questionText, answerY);
        for (int i = 0; i < optionsCount; i++) {
            // Sprite order is fixed: question lines first, then each answer's lines in one
            // contiguous run. answerStartIndex and answerLineCount describe these runs, and
            // answerStartIndex[0] equals the number of question lines.
            answerStartIndex[i] = sprites.size();
            answerLineCount[i] = layoutAnswerLines(answerTexts[i], answerRowY[i], i);
        }
        // Type 1 lets arrangeSprites pick a random entry animation.
        arrangeSprites(1);
        stepState = 1;
        screenMode = 0;
        refreshTick = 0;
        hintUsed = false;
        // Only the first four flags are reset, so this needs at least four answers.
        for (int i = 0; i < 4; i++) {
            answerDropped[i] = false;
        }
        questionTimeLimit = roundTimes[level];
        activeAnswer = 0;
        // Sound 164 + level is started with true as its b argument.
        playSound(164 + level, true);
        refreshImages();
    }

    public int layoutLines(String text, int startY) {
        int textLength = text.length();
        int space = 0;
        int start = 0;
        int end = 0;
        int result = 0;
        // Splits text into lines no wider than answerWidth, dropping one leading space per line;
        // the loop runs while the last line ends before the final character.
        while (result < textLength - 1) {
            if (text.charAt(result) != ' ') {
                start = result;
            } else {
                start = result + 1;
            }
            end = TextSprite.findLineEnd(text, start, answerWidth);
            TextSprite sprite = new TextSprite();
            sprite.setText(text.substring(start, end));
            sprite.scrollSprite(answerX, startY, answerX, 0, 0, 0);
            // Lines are spaced by the font height, and the return value is the number of lines
            // added to sprites.
            startY = startY + TextSprite.font.getHeight();
            sprites.addElement(sprite);
            space++;
            result = end;
        }
        return space;
    }

    public int layoutAnswerLines(String text, int startY, int i) {
        int textLength = text.length();
        int space = 0;
        int start = 0;
        int end = 0;
        int result = 0;
        while (result < textLength - 1) {
            if (text.charAt(result) != ' ') {
                start = result;
            } else {
                start = result + 1;
            }
            // The first line uses the full width; the following lines are narrower and start
            // further right by TextSprite.indents[i].
            if (space < 1) {
                end = TextSprite.findLineEnd(text, start, answerWidth);
            } else {
                end = TextSprite.findLineEnd(text, start, answerWidth - TextSprite.indents[i]);
            }
            TextSprite sprite = new TextSprite();
            sprite.setText(text.substring(start, end));
            if (space < 1) {
                sprite.scrollSprite(answerX, startY, answerX, 0, 0, 0);
            } else {
                sprite.scrollSprite(answerX + TextSprite.indents[i], startY, answerX, 0, 0, 0);
            }
            startY = startY + TextSprite.font.getHeight();
            sprites.addElement(sprite);
            space++;
            result = end;
        }
        return space;
    }

    public int arrangeSprites(int spriteAnimationType) {
        // Three timing variants: no stagger at rowHeight, a stagger of rowHeight / 2 per sprite,
        // or that stagger with moves of rowHeight / 2.
        int tickOffset = GameApp.random(3);
        int xStep = 0;
        int yStep = rowHeight;
        if (tickOffset == 1) {
            xStep = rowHeight / 2;
        } else if (tickOffset == 2) {
            xStep = rowHeight / 2;
            yStep = rowHeight / 2;
        }
        int tickOffsetValue = 0;
        // In single-image mode the delay starts negative by one step per question line, so the
        // first answer line starts with no delay.
        if (singleImage) {
            tickOffsetValue = -xStep * answerStartIndex[0];
        }
        // Start points just past the right and bottom edges of the answer area, mirrored to
        // negative x for entries from the left.
        int scrollX = answerX + answerWidth;
        int scrollY = answerY + answerHeight;
        if (spriteAnimationType == 1) {
            // Type 1 picks one of the entry styles 2 to 15 at random.
            spriteAnimationType = GameApp.random(14) + 2;
        }
        switch (spriteAnimationType) {
            case 2:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    currentTextSprite.scrollSprite(currentTextSprite.x, scrollY, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 3:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    currentTextSprite.scrollSprite(currentTextSprite.x, -TextSprite.lineHeight, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 4:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    currentTextSprite.scrollSprite(scrollX, currentTextSprite.y, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 5:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 6:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    if (k % 2 == 0) {
                        currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else {
                        currentTextSprite.scrollSprite(scrollX, currentTextSprite.y, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    }
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 7:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    if (k % 2 == 0) {
                        currentTextSprite.scrollSprite(currentTextSprite.x, scrollY, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else {
                        currentTextSprite.scrollSprite(currentTextSprite.x, -TextSprite.lineHeight, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    }
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 8:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    if (k % 4 == 0) {
                        currentTextSprite.scrollSprite(currentTextSprite.x, -TextSprite.lineHeight, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else if (k % 4 == 1) {
                        currentTextSprite.scrollSprite(scrollX, currentTextSprite.y, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else if (k % 4 == 2) {
                        currentTextSprite.scrollSprite(currentTextSprite.x, scrollY, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else {
                        currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y, currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    }
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 9:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    // Diagonal entries start scrollX pixels above the line's own row, but never
                    // above y = 0.
                    currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y - scrollX < 0 ? 0 : currentTextSprite.y - scrollX,
                            currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 10:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    currentTextSprite.scrollSprite(scrollX, currentTextSprite.y - scrollX < 0 ? 0 : currentTextSprite.y - scrollX,
                            currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 11:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    // These diagonal entries start below the row, but never below the answer
                    // area's bottom edge.
                    currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y + scrollX > scrollY ? scrollY : currentTextSprite.y + scrollX,
                            currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 12:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    currentTextSprite.scrollSprite(scrollX, currentTextSprite.y + scrollX > scrollY ? scrollY : currentTextSprite.y + scrollX,
                            currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 13:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    if (k % 2 == 0) {
                        currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y + scrollX > scrollY ? scrollY : currentTextSprite.y + scrollX,
                                currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else {
                        currentTextSprite.scrollSprite(scrollX, currentTextSprite.y + scrollX > scrollY ? scrollY : currentTextSprite.y + scrollX,
                                currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    }
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 14:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    if (k % 4 == 0) {
                        currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y - scrollX < 0 ? 0 : currentTextSprite.y - scrollX,
                                currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else if (k % 4 == 1) {
                        currentTextSprite.scrollSprite(scrollX, currentTextSprite.y - scrollX < 0 ? 0 : currentTextSprite.y - scrollX,
                                currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else if (k % 4 == 2) {
                        currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y + scrollX > scrollY ? scrollY : currentTextSprite.y + scrollX,
                                currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else {
                        currentTextSprite.scrollSprite(scrollX, currentTextSprite.y + scrollX > scrollY ? scrollY : currentTextSprite.y + scrollX,
                                currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    }
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            case 15:
                for (int k = 0; k < sprites.size(); k++) {
                    TextSprite currentTextSprite = (TextSprite) sprites.elementAt(k);
                    // Type 15 uses eight directions in turn; the straight ones always move at
                    // rowHeight and the diagonal ones at yStep.
                    if (k % 8 == 0) {
                        currentTextSprite.scrollSprite(currentTextSprite.x, scrollY, currentTextSprite.x, currentTextSprite.y, rowHeight, tickOffsetValue);
                    } else if (k % 8 == 1) {
                        currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y + scrollX > scrollY ? scrollY : currentTextSprite.y + scrollX,
                                currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else if (k % 8 == 2) {
                        currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y, currentTextSprite.x, currentTextSprite.y, rowHeight, tickOffsetValue);
                    } else if (k % 8 == 3) {
                        currentTextSprite.scrollSprite(-scrollX, currentTextSprite.y - scrollX < 0 ? 0 : currentTextSprite.y - scrollX,
                                currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else if (k % 8 == 4) {
                        currentTextSprite.scrollSprite(currentTextSprite.x, -TextSprite.lineHeight, currentTextSprite.x, currentTextSprite.y, rowHeight, tickOffsetValue);
                    } else if (k % 8 == 5) {
                        currentTextSprite.scrollSprite(scrollX, currentTextSprite.y - scrollX < 0 ? 0 : currentTextSprite.y - scrollX,
                                currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    } else if (k % 8 == 6) {
                        currentTextSprite.scrollSprite(scrollX, currentTextSprite.y, currentTextSprite.x, currentTextSprite.y, rowHeight, tickOffsetValue);
                    } else {
                        currentTextSprite.scrollSprite(scrollX, currentTextSprite.y + scrollX > scrollY ? scrollY : currentTextSprite.y + scrollX,
                                currentTextSprite.x, currentTextSprite.y, yStep, tickOffsetValue);
                    }
                    tickOffsetValue = tickOffsetValue + xStep;
                }
                break;
            default:
                break;
        }
        // Question lines are put straight in place, so only the answer lines are seen moving in.
        for (int i = 0; i < answerStartIndex[0]; i++) {
            ((TextSprite) sprites.elementAt(i)).finishMove();
        }
        return tickOffsetValue;
    }

    public void dropSprite(TextSprite sprite, int delay) {
        // Moves the sprite to the screen's bottom edge after delay frames.
        sprite.scrollSprite(sprite.x, sprite.y, sprite.x, getHeight(), rowHeight, delay);
    }

    public void setSpritePlain(TextSprite sprite, boolean plain) {
        // The flag is stored inverted: plain means not highlighted.
        sprite.highlighted = !plain;
    }

    // Uses one hint: drops two wrong answers off the screen.
    public void useHint() {
        // One hint per question, and only while some are left.
        if (hintsLeft >= 1 && !hintUsed) {
            clearTextImages();
            hintsLeft--;
            hintUsed = true;
            // If random(3) gives the correct answer, answer 3 is dropped instead; with indexes
            // from random(3) and random(2) below 3 and 2, the branches always drop two different
            // wrong answers, falling back to answer 2 and then 3.
            int rand_a = GameApp.random(3);
            if (rand_a != correctIndex) {
                for (int i = answerStartIndex[rand_a]; i < answerStartIndex[rand_a] + answerLineCount[rand_a]; i++) {
                    dropSprite((TextSprite) sprites.elementAt(i), 0);
                }
                answerDropped[rand_a] = true;
            } else {
                for (int i = answerStartIndex[3]; i < answerStartIndex[3] + answerLineCount[3]; i++) {
                    dropSprite((TextSprite) sprites.elementAt(i), 0);
                }
                answerDropped[3] = true;
            }
            int rand_b = GameApp.random(2);
            if (rand_b != correctIndex && !answerDropped[rand_b]) {
                for (int i = answerStartIndex[rand_b]; i < answerStartIndex[rand_b] + answerLineCount[rand_b]; i++) {
                    dropSprite((TextSprite) sprites.elementAt(i), 0);
                }
                answerDropped[rand_b] = true;
            } else if (correctIndex != 2 && !answerDropped[2]) {
                for (int i = answerStartIndex[2]; i < answerStartIndex[2] + answerLineCount[2]; i++) {
                    dropSprite((TextSprite) sprites.elementAt(i), 0);
                }
                answerDropped[2] = true;
            } else {
                for (int i = answerStartIndex[3]; i < answerStartIndex[3] + answerLineCount[3]; i++) {
                    dropSprite((TextSprite) sprites.elementAt(i), 0);
                }
                answerDropped[3] = true;
            }
            // screenMode 1 lets updateGame resume answering after rowHeight ticks even if the
            // drops are still moving.
            stepState = 1;
            screenMode = 1;
            refreshTick = 0;
            // If the highlighted answer was dropped, the highlight moves to the first remaining of
            // 0, 1 and 2; with two answers dropped, answer 2 is still there whenever 0 and 1 are
            // both gone.
            if (answerDropped[activeAnswer]) {
                if (answerDropped[0]) {
                    if (answerDropped[1]) {
                        activeAnswer = 2;
                    } else {
                        activeAnswer = 1;
                    }
                } else {
                    activeAnswer = 0;
                }
                for (int i = answerStartIndex[activeAnswer]; i < answerStartIndex[activeAnswer] + answerLineCount[activeAnswer]; i++) {
                    TextSprite sprite = (TextSprite) sprites.elementAt(i);
                    sprite.finishMove();
                    setSpritePlain(sprite, false);
                }
            }
            refreshImages();
            return;
        }
    }

    public void updateAnswerSelection(boolean action) {

        // The old highlight is cleared before moving, so exactly one answer stays highlighted.
        for (int i = answerStartIndex[activeAnswer]; i < answerStartIndex[activeAnswer] + answerLineCount[activeAnswer]; i++) {
            setSpritePlain((TextSprite) sprites.elementAt(i), true);
        }
        if (action) {
            activeAnswer++;
            // Forward moves skip dropped answers and wrap to 0 past the last one; backward moves
            // wrap to the last answer, with the same skip done again after wrapping.
            while (activeAnswer < optionsCount && answerDropped[activeAnswer]) {
                activeAnswer++;
            }
            if (activeAnswer >= optionsCount) {
                activeAnswer = 0;
            }
            while (activeAnswer < optionsCount && answerDropped[activeAnswer]) {
                activeAnswer++;
            }
        } else {
            activeAnswer--;
            while (activeAnswer >= 0 && answerDropped[activeAnswer]) {
                activeAnswer--;
            }
            if (activeAnswer < 0) {
                activeAnswer = optionsCount - 1;
            }
            while (activeAnswer >= 0 && answerDropped[activeAnswer]) {
                activeAnswer--;
            }
        }
        for (int i = answerStartIndex[activeAnswer]; i < answerStartIndex[activeAnswer] + answerLineCount[activeAnswer]; i++) {
            setSpritePlain((TextSprite) sprites.elementAt(i), false);
        }
    }

    // Clears the offscreen text images to the matching part of the background.
    public void clearTextImages() {
        // Each image gets the part of the background behind it: the image for row j is drawn from
        // the background at (-answerX, -answerRowY[j]), which removes any old text.
        if (!useImages) {
            return;
        }
        answerImages[0].getGraphics().drawImage(backgroundImage, -answerX, -answerY, Graphics.TOP | Graphics.LEFT);

        if (!singleImage) {
            for (int i = 1; i <= optionsCount * 2; i = i + 2) {
                answerImages[i].getGraphics().drawImage(backgroundImage, -answerX, -answerRowY[(i - 1) / 2], Graphics.TOP | Graphics.LEFT);
                answerImages[i + 1].getGraphics().drawImage(backgroundImage, -answerX, -answerRowY[(i - 1) / 2], Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
    }

    public void refreshImages() {
        if (!useImages) {
            return;
        }
        // In single-image mode only the question lines are drawn into slot 0, and nothing is drawn
        // during outcome and end screens.
        if (singleImage) {
            if (screenMode != 2 && screenMode != 4 && screenMode != 3) {
                for (int i = 0; i < answerStartIndex[0]; i++) {
                    ((TextSprite) sprites.elementAt(i)).renderTo(false, 0, answerX, answerY);
                }
                return;
            }
            return;
        }
        // During an outcome only the chosen answer's lines are left in sprites; they are drawn
        // into slot 1 together, starting at the first line's y.
        if (screenMode == 2 || screenMode == 4) {
            int ty = ((TextSprite) sprites.elementAt(0)).y;
            answerImages[1].getGraphics().drawImage(backgroundImage, -answerX, -ty, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < sprites.size(); i++) {
                ((TextSprite) sprites.elementAt(i)).renderTo(false, 1, answerX, ty);
            }
            return;
        }
        if (screenMode != 3) {
            for (int i = 0; i < answerStartIndex[0]; i++) {
                ((TextSprite) sprites.elementAt(i)).renderTo(false, 0, answerX, answerY);
            }
            // Each answer is drawn twice, plain into slot 2j + 1 and highlighted into slot 2j + 2,
            // so paintGame can switch the highlight by choosing the image.
            for (int j = 0; j < optionsCount; j++) {
                for (int i = answerStartIndex[j]; i < answerStartIndex[j] + answerLineCount[j]; i++) {
                    TextSprite sprite = (TextSprite) sprites.elementAt(i);
                    sprite.renderTo(false, j * 2 + 1, answerX, answerRowY[j]);
                    sprite.renderTo(true, j * 2 + 2, answerX, answerRowY[j]);
                }
            }
            return;
        }
        // End screen: slot 1 gets the background at the first sprite's y, with only that sprite
        // drawn on it.
        int ty = ((TextSprite) sprites.elementAt(0)).y;
        answerImages[1].getGraphics().drawImage(backgroundImage, -answerX, -ty, Graphics.TOP | Graphics.LEFT);
        ((TextSprite) sprites.elementAt(0)).renderTo(false, 1, answerX, ty);
    }

    public void updateGame(long elapsed) {
        // Read once, so all decisions in this update see the same key state.
        long currentKeyState = getKeyState();
        if (stepState == 0) {
            // The timer counts down only while answering, and reaching zero just stops the count.
            questionTimeLimit -= elapsed;
            for (int i = 0; i < sprites.size(); i++) {
                ((TextSprite) sprites.elementAt(i)).update();
            }
            if (questionTimeLimit < 0L) {
                questionTimeLimit = 0L;
            }
            // Only a key that was not held at the previous update counts, so a held key answers
            // once.
            if (!rememberKey) {
                // Digits 1 to 4 choose answers 0 to 3 directly and 0 uses a hint; fire (bit 26), 5
                // or, with softKeyChooses, the second extra key chooses the highlighted answer,
                // and down and up move the highlight.
                if ((currentKeyState & KEY_1) > 0L) {
                    chooseAnswer(0);
                } else if ((currentKeyState & KEY_2) > 0L) {
                    chooseAnswer(1);
                } else if ((currentKeyState & KEY_3) > 0L) {
                    chooseAnswer(2);
                } else if ((currentKeyState & KEY_4) > 0L) {
                    chooseAnswer(3);
                } else if ((currentKeyState & KEY_0) > 0L) {
                    useHint();
                } else if ((currentKeyState & KEY_BIT26) <= 0L && (currentKeyState & KEY_5) <= 0L
                        && (!softKeyChooses || (currentKeyState & KEY_BIT15) <= 0L)) {
                    if ((currentKeyState & KEY_BIT25) > 0L) {
                        updateAnswerSelection(true);
                    } else if ((currentKeyState & KEY_BIT24) > 0L) {
                        updateAnswerSelection(false);
                    }
                } else {
                    chooseAnswer(activeAnswer);
                }
            }
        } else if (stepState == 1) {
            // While a new question is still coming in, a fresh key after the first tick puts every
            // sprite in place and starts answering at once.
            if (screenMode == 0 && !rememberKey && refreshTick > 1 && currentKeyState != 0L) {
                for (int i = 0; i < sprites.size(); i++) {
                    ((TextSprite) sprites.elementAt(i)).finishMove();
                }
                stepState = 0;
                questionTimeLimit = roundTimes[level];
                // Answer 0's lines get the highlight to match activeAnswer, which loadQuestion set
                // to 0.
                for (int i = 0; i < answerLineCount[0]; i++) {
                    setSpritePlain((TextSprite) sprites.elementAt(answerStartIndex[0] + i), false);
                }
            } else {
                int w = 0;
                refreshTick++;
                // update() returns nonzero for a sprite that is still moving, so a sum of 0 means
                // every sprite has stopped.
                for (int i = 0; i < sprites.size(); i++) {
                    w += ((TextSprite) sprites.elementAt(i)).update();
                }
                if (w == 0) {
                    if (screenMode == 0) {
                        questionTimeLimit = roundTimes[level];
                        stepState = 0;
                        for (int i = 0; i < answerLineCount[0]; i++) {
                            setSpritePlain((TextSprite) sprites.elementAt(answerStartIndex[0] + i), false);
                        }
                    } else if (screenMode == 1) {
                        stepState = 0;
                    } else if (screenMode != 2 && screenMode != 4) {
                        // End screen: once everything has stopped, a fresh key hands control back
                        // to the game with endGame.
                        if (currentKeyState > 0L && !rememberKey) {
                            parent.endGame();
                            return;
                        }
                    } else if (updateCounter3 == 1) {
                        // Parsed as (fresh key and zoom finished) or paintGame signalling with
                        // updateCounter -1, so the outcome also moves on without a key after a
                        // short hold.
                        if (currentKeyState > 0L && !rememberKey && updateCounter2 >= rowHeight * 2 || updateCounter == -1) {
                            updateCounter = 0;
                            if (lastAnswerCorrect) {
                                // Score gains the level's bonus plus time left times (level + 1) /
                                // 5: at level 1 with bonus 100 and 5000 ms left, 100 + 5000 * 2 /
                                // 5 = 2100.
                                score = (int) (score + (bonusPoints[level] + questionTimeLimit * (level + 1) / 5L));
                            }
                            // After requiredAnswers[level] answers the level goes up, or at level
                            // 2 the game is won.
                            if (attemptsThisRound >= requiredAnswers[level]) {
                                if (level < 2) {
                                    setLevel(level + 1);
                                } else {
                                    gameWon = true;
                                }
                            }
                            // Starting one frame below the full size and stepping by -1 makes
                            // paintGame shrink the outcome image in the following paints.
                            updateCounter2 = rowHeight * 2 - 1;
                            updateCounter3 = -1;
                            if (lastAnswerCorrect) {
                                playIfEnabled(162);
                            } else {
                                // strikes counts wrong answers and selects the badge frame.
                                strikes++;
                                playIfEnabled(161);
                            }
                            // All sprites fall away while the image shrinks; once they stop,
                            // stepState becomes 2.
                            for (int i = 0; i < sprites.size(); i++) {
                                dropSprite((TextSprite) sprites.elementAt(i), 0);
                            }
                        }
                    } else if (updateCounter3 == -1) {
                        stepState = 2;
                    }
                }
                // After a hint, answering resumes once rowHeight ticks have passed even if the
                // dropped lines are still falling.
                if (refreshTick >= rowHeight && screenMode == 1) {
                    stepState = 0;
                }
            }
            // Answering resumes: the text images get the answers where they have come to rest.
            if (stepState == 0) {
                clearTextImages();
                refreshImages();
            }
        } else if (stepState == 2) {
            // With maxStrikes 1, the second wrong answer raises strikes to 2 and ends the round
            // through endRound(true).
            if (strikes <= maxStrikes) {
                // The next step waits until paintGame has shrunk updateCounter2 below 2, so the
                // outcome image is fully gone first.
                if (updateCounter2 < 2) {
                    if (!gameWon) {
                        loadQuestion();
                    } else {
                        endRound(false);
                    }
                }
            } else if (updateCounter2 < 2) {
                endRound(true);
            }
            // The timer shows zero between questions.
            questionTimeLimit = 0L;
        }
        // Saved for the next update so that a key held across updates triggers only once.
        if (currentKeyState > 0L) {
            rememberKey = true;
        } else {
            rememberKey = false;
        }
    }

    public void paintGame(Graphics g) {
        // Every screen other than 2 gets only the loading display.
        if (game.screenId != 2) {
            drawLoadingScreen(g);
            return;
        }
        if (stepState == 0 || stepState == 1 || stepState == 2) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Per-answer images: the question image plus, for each answer, its highlighted image
            // if it is the active one and its plain image otherwise; during outcomes and the end
            // screen only slot 1 is drawn, at the first sprite's y.
            if (useImages && !singleImage) {
                if (screenMode != 2 && screenMode != 4 && screenMode != 3) {
                    g.drawImage(answerImages[0], answerX, answerY, Graphics.TOP | Graphics.LEFT);
                    for (int i = 1; i <= optionsCount * 2; i = i + 2) {
                        if (activeAnswer != (i - 1) / 2) {
                            g.drawImage(answerImages[i], answerX, answerRowY[(i - 1) / 2], Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(answerImages[i + 1], answerX, answerRowY[(i - 1) / 2], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    int ty = ((TextSprite) sprites.elementAt(0)).y;
                    g.drawImage(answerImages[1], answerX, ty, Graphics.TOP | Graphics.LEFT);
                }
            } else if (singleImage && screenMode != 2 && screenMode != 4 && screenMode != 3) {
                g.drawImage(answerImages[0], answerX, answerY, Graphics.TOP | Graphics.LEFT);
            }
            // One cover image per hint left.
            for (int i = 0; i < hintsLeft; i++) {
                g.drawImage(coverImage, coverX[i], coverY[i], Graphics.TOP | Graphics.LEFT);
            }
            // Badge frames 0 to 2 follow the wrong-answer count; the level indicator does the same
            // with the level.
            if (strikes == 0) {
                badgeDisplay.setFrame(0);
                badgeDisplay.draw(g, badgeX, badgeY);
            } else if (strikes == 1) {
                badgeDisplay.setFrame(1);
                badgeDisplay.draw(g, badgeX, badgeY);
            } else if (strikes == 2) {
                badgeDisplay.setFrame(2);
                badgeDisplay.draw(g, badgeX, badgeY);
            }
            if (level == 0) {
                levelDisplay.setFrame(0);
                levelDisplay.draw(g, indicatorX, indicatorY);
            } else if (level == 1) {
                levelDisplay.setFrame(1);
                levelDisplay.draw(g, indicatorX, indicatorY);
            } else if (level == 2) {
                levelDisplay.setFrame(2);
                levelDisplay.draw(g, indicatorX, indicatorY);
            }
            if (screenMode == 2) {
                // Outcome zoom: the first rowHeight steps draw nothing, the next rowHeight steps
                // reveal the image through a centred clip, and after that the image stays while
                // updateCounter counts up to the automatic continue.
                if (updateCounter2 < rowHeight) {
                    updateCounter2 = updateCounter2 + updateCounter3;
                } else if (updateCounter2 < rowHeight * 2) {
                    // With rowHeight 8 and an 80-pixel-wide image, step 12 gives a clip (12 - 8) *
                    // (80 / 8) = 40 pixels wide.
                    int w = (updateCounter2 - rowHeight) * (winImage.getWidth() / rowHeight);
                    int v = (updateCounter2 - rowHeight) * (winImage.getHeight() / rowHeight);
                    updateCounter2 = updateCounter2 + updateCounter3;
                    g.setClip((getWidth() - w) / 2, (getHeight() - v) / 2, w, v);
                    g.drawImage(winImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(winImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    // The hold lasts until updateCounter passes rowHeight, about ten paints at
                    // rowHeight 8, then -1 tells updateGame to move on.
                    if (updateCounter > rowHeight) {
                        updateCounter = -1;
                    } else {
                        updateCounter++;
                    }
                }
            } else if (screenMode == 4) {
                // Same zoom and hold as for a correct answer, using the wrong-answer image.
                if (updateCounter2 < rowHeight) {
                    updateCounter2 = updateCounter2 + updateCounter3;
                } else if (updateCounter2 < rowHeight * 2) {
                    int w = (updateCounter2 - rowHeight) * (loseImage.getWidth() / rowHeight);
                    int v = (updateCounter2 - rowHeight) * (loseImage.getHeight() / rowHeight);
                    updateCounter2 = updateCounter2 + updateCounter3;
                    g.setClip((getWidth() - w) / 2, (getHeight() - v) / 2, w, v);
                    g.drawImage(loseImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(loseImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    if (updateCounter > rowHeight) {
                        updateCounter = -1;
                    } else {
                        updateCounter++;
                    }
                }
            }
            // The clip is reset because the zoom code narrowed it.
            g.setClip(0, 0, getWidth(), getHeight());
            // The score is shown as five digits with 2 pixels between them: 2100 gives frames 0,
            // 2, 1, 0, 0.
            scoreDisplay.setFrame(score / 10000);
            scoreDisplay.draw(g, scoreX, scoreY);
            scoreDisplay.setFrame(score % 10000 / 1000);
            scoreDisplay.draw(g, scoreX + digitWidth + 2, scoreY);
            scoreDisplay.setFrame(score % 1000 / 100);
            scoreDisplay.draw(g, scoreX + 2 * digitWidth + 4, scoreY);
            scoreDisplay.setFrame(score % 100 / 10);
            scoreDisplay.draw(g, scoreX + 3 * digitWidth + 6, scoreY);
            scoreDisplay.setFrame(score % 10);
            scoreDisplay.draw(g, scoreX + 4 * digitWidth + 8, scoreY);
            // The timer shows only the ten-thousands and thousands of milliseconds, so 15300 ms is
            // shown as 1 and 5.
            int timeTemp = (int) questionTimeLimit;
            scoreDisplay.setFrame(timeTemp / 10000);
            scoreDisplay.draw(g, timerX, timerY);
            scoreDisplay.setFrame(timeTemp % 10000 / 1000);
            scoreDisplay.draw(g, timerX + digitWidth + 2, timerY);
            // Sprites painted directly are kept inside the answer area.
            g.setClip(answerX, answerY, answerWidth, answerHeight);
            if (screenMode == 3 && gameWon) {
                if (updateCounter2 < rowHeight) {
                    // On a win the final image grows through a centred clip over rowHeight paints;
                    // this setClip replaces the answer-area clip.
                    int w = updateCounter2 * (finalImage.getWidth() / rowHeight);
                    int v = updateCounter2 * (finalImage.getHeight() / rowHeight);
                    updateCounter2 = updateCounter2 + updateCounter3;
                    g.setClip((getWidth() - w) / 2, (getHeight() - v) / 2, w, v);
                    g.drawImage(finalImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(finalImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if (!useImages && !singleImage) {
                for (int i = 0; i < sprites.size(); i++) {
                    ((TextSprite) sprites.elementAt(i)).paint(g);
                }
            } else if (singleImage) {
                // In single-image mode the question lines are already in slot 0, so only the
                // answer sprites from answerStartIndex[0] on are painted.
                if (screenMode != 3) {
                    for (int i = answerStartIndex[0]; i < sprites.size(); i++) {
                        ((TextSprite) sprites.elementAt(i)).paint(g);
                    }
                } else {
                    ((TextSprite) sprites.elementAt(0)).paint(g);
                }
            }
            // The clip is reset to the whole screen so the next paint starts from a full clip.
            g.setClip(0, 0, getWidth(), getHeight());
            return;
        }
    }

    public int getScore() {
        return score;
    }
}
