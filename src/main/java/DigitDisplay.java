import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of a strip of equal frames that stand side by side: a digit, a level or the
 * strike badge.
 */
public class DigitDisplay {
    Image strip;
    int frameWidth;
    int frameHeight;
    int frame;

    public DigitDisplay(Image strip, int frameWidth, int frameHeight) {
        this.strip = strip;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    // Leaves the clip as it found it.
    public void draw(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, frameWidth, frameHeight);
        g.drawImage(strip, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
