/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: only what QuizCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
