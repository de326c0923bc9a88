import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameApp once in MicroEmulator's headless host (each test class runs in a JVM of its own)
 * and plays its canvas frame by frame, with the game thread stopped so that the test owns the
 * frames.
 */
public class HeadlessGame {
    static GameApp app;
    static QuizCanvas canvas;
    static Image screen;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameApp"});
        for (int i = 0; i < 400 && (app == null || !app.resourcesLoaded || canvas.loadPercent != 0); i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof GameApp) {
                app = (GameApp) MIDletBridge.getCurrentMIDlet();
                canvas = app.canvas;
            }
        }
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    // Changes a setting of resource 5 as the next loadLevel reads it.
    static void setSetting(int id, int value) {
        for (int i = 0; i < app.settings.length; i = i + 4) {
            if ((((app.settings[i] & 0xFF) << 8) | (app.settings[i + 1] & 0xFF)) == id) {
                app.settings[i + 2] = (byte) (value >> 8);
                app.settings[i + 3] = (byte) value;
            }
        }
    }

    // A key on the title screen starts the first round, as a player does; later rounds start as
    // GameApp starts them.
    static void newRound() throws Exception {
        if (app.screenId == 7) {
            canvas.keyPressed(Canvas.KEY_NUM5);
            canvas.keyReleased(Canvas.KEY_NUM5);
        } else {
            canvas.startRound();
        }
        Thread loop = canvas.gameThread;
        canvas.stopThread();
        if (loop != null) {
            loop.join();
        }
    }

    // One frame of the game loop: an update of 125 ms, then a paint.
    static void frame() {
        canvas.updateGame(125);
        canvas.paint(screen.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    // A key held down for one frame.
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    static void untilAnswering() {
        for (int i = 0; i < 100 && canvas.stepState != 0; i++) {
            frame();
        }
    }

    // Answers the question shown, then plays on until the next one flies in or the round ends.
    static void answer(boolean right) {
        untilAnswering();
        press(Canvas.KEY_NUM1 + (right ? canvas.correctIndex : (canvas.correctIndex + 1) % 4));
        untilNext();
    }

    static void untilNext() {
        for (int i = 0; i < 200 && canvas.screenMode != 0 && canvas.screenMode != 3; i++) {
            frame();
        }
    }

    // The questions of a level as its data holds them: the question, then its answers, the right
    // one first.
    static Vector<String[]> questions(int level) throws Exception {
        DataInputStream index = new DataInputStream(GameApp.openResource(33 + level * 2));
        DataInputStream data = new DataInputStream(GameApp.openResource(32 + level * 2));
        Vector<String[]> questions = new Vector<String[]>();
        for (int count = index.readInt(); questions.size() < count; ) {
            String[] q = new String[5];
            for (int i = 0; i < 5; i++) {
                q[i] = data.readUTF();
            }
            questions.addElement(q);
        }
        return questions;
    }

    // The data of the question shown, from the level's questions; null when it is not there.
    static String[] shownQuestion(int level) throws Exception {
        for (String[] q : questions(level)) {
            if (q[0].equals(canvas.questionText)) {
                return q;
            }
        }
        return null;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
