/*
 * Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), which no registry serves:
 * a MIDP 2.0 Canvas that takes the whole screen. Only what GameScreen uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's, this accepts commands.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        super();
        setFullScreenMode(true);
    }
}
