import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of quiz text. It glides from one place to another over a number of frames and is drawn
 * character by character, on the screen or into one of the canvas's offscreen text images.
 */
public class TextSprite {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight;
    public static int charSpacing;
    public static int lineSpacing;
    // Width of the "1." to "4." before each answer, so an answer's next lines line up after it.
    public static int[] indents;
    static QuizCanvas canvas;
    static int textColour;
    static int highlightColour;
    public int x;
    public int y;
    // Set on the lines of the highlighted answer, which are drawn in the highlight colour.
    public boolean highlighted;
    String text = "";
    int fromX;
    int fromY;
    int toX;
    int toY;
    int frames;
    int frame;
    int delay;

    public static void init(GameApp midlet, QuizCanvas c, int colour, int highlight) {
        canvas = c;
        textColour = colour;
        highlightColour = highlight;
        lineHeight = font.getHeight() + lineSpacing;
        indents = new int[c.optionsCount];
        for (int i = 0; i < indents.length; i++) {
            indents[i] = stringWidth((i + 1) + ".");
        }
    }

    static int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w = w + font.charWidth(s.charAt(i)) + charSpacing;
        }
        return w;
    }

    // End (exclusive) of the longest part from start that fits width, broken before a space. At
    // least one character, so a layout always moves on.
    public static int findLineEnd(String text, int start, int width) {
        int w = 0;
        int end = start;
        int lastSpace = -1;
        while (end < text.length()) {
            w = w + font.charWidth(text.charAt(end)) + charSpacing;
            if (w > width) {
                break;
            }
            if (text.charAt(end) == ' ') {
                lastSpace = end;
            }
            end++;
        }
        if (end < text.length() && text.charAt(end) != ' ' && lastSpace > start) {
            return lastSpace;
        }
        return Math.max(end, start + 1);
    }

    public void setText(String s) {
        text = s;
    }

    public int getStringLength() {
        return stringWidth(text);
    }

    // Puts the sprite at (fromX, fromY) and moves it to (toX, toY) over frames updates, after
    // delay updates. A negative delay is none.
    public void scrollSprite(int fromX, int fromY, int toX, int toY, int frames, int delay) {
        x = fromX;
        y = fromY;
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.frames = frames;
        this.delay = delay;
        frame = 0;
    }

    // One frame of the move: nonzero while the sprite waits or moves, 0 once it rests.
    public int update() {
        if (delay > 0) {
            delay--;
            return 1;
        }
        if (frame < frames) {
            frame++;
            x = fromX + (toX - fromX) * frame / frames;
            y = fromY + (toY - fromY) * frame / frames;
            return 1;
        }
        return 0;
    }

    public void finishMove() {
        if (frame < frames) {
            frame = frames;
            x = toX;
            y = toY;
        }
        delay = 0;
    }

    public void paint(Graphics g) {
        draw(g, highlighted, x, y);
    }

    public void renderTo(boolean highlighted, int slot, int originX, int originY) {
        draw(canvas.answerImages[slot].getGraphics(), highlighted, x - originX, y - originY);
    }

    void draw(Graphics g, boolean highlighted, int drawX, int drawY) {
        g.setFont(font);
        g.setColor(highlighted ? highlightColour : textColour);
        for (int i = 0; i < text.length(); i++) {
            g.drawChar(text.charAt(i), drawX, drawY, Graphics.TOP | Graphics.LEFT);
            drawX = drawX + font.charWidth(text.charAt(i)) + charSpacing;
        }
    }
}
