import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the quiz canvas, switches between the title screen and a round, and serves
 * the numbered resources, the settings and the random numbers that the canvas asks for.
 */
public class GameApp extends MIDlet {
    public boolean soundEnabled = true;
    public int inputState;
    public int screenId;
    public boolean resourcesLoaded;
    QuizCanvas canvas;
    // Resource 5: pairs of big-endian unsigned 16-bit values, a setting's id and then its value.
    byte[] settings;
    static Random randomizer = new Random();

    public void startApp() {
        if (canvas == null) {
            settings = loadBytes(5);
            canvas = new QuizCanvas(this);
            // Screen 7 is the loading screen, and the title screen once loading has finished.
            screenId = 7;
            inputState = 7;
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void handleCommand(int command) {
        if (command != 1) {
            return;
        }
        if (screenId == 7) {
            screenId = 2;
            inputState = 2;
            canvas.startRound();
            canvas.startThread();
        } else {
            endGame();
        }
    }

    public void endGame() {
        canvas.stopThread();
        canvas.stopSounds();
        notifyDestroyed();
    }

    public static InputStream openResource(int id) {
        return GameApp.class.getResourceAsStream("/" + id);
    }

    public static byte[] loadBytes(int id) {
        InputStream in = openResource(id);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // Gives null for a missing image: the splash, 0, is optional.
    public Image loadImage(int id) {
        try {
            return Image.createImage("/" + id);
        } catch (Exception e) {
            return null;
        }
    }

    // A setting that resource 5 does not list is 0.
    public int getSetting(int id) {
        for (int i = 0; i + 3 < settings.length; i = i + 4) {
            if ((((settings[i] & 0xFF) << 8) | (settings[i + 1] & 0xFF)) == id) {
                return ((settings[i + 2] & 0xFF) << 8) | (settings[i + 3] & 0xFF);
            }
        }
        return 0;
    }

    public int getSoundFormat() {
        return getSetting(0);
    }

    public String getText(int id) {
        try {
            return new String(loadBytes(id), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // 0 to n - 1.
    public static int random(int n) {
        return randomizer.nextInt(n);
    }
}
