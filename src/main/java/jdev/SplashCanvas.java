/*
 * Shows a white full-screen title card while a thread started by the constructor waits about 1.5
 * seconds, then starts the game screen's thread and makes that screen current.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Plain splash shown at start; after a moment it starts the game screen and makes it current.
public final class SplashCanvas extends Canvas implements Runnable {
    private CatMID midlet;
    private GameScreen screen;

    public SplashCanvas(CatMID midlet, GameScreen screen) {
        super();
        this.midlet = midlet;
        this.screen = screen;
        this.setFullScreenMode(true);
        // The fields are assigned before this start, so run always sees them set.
        new Thread(this).start();
    }

    public final void run() {
        try {
            Thread.sleep(1500);
        }
        catch(InterruptedException e) {
        }

        // A Thread can be started once, so a second run would throw here.
        this.screen.gameThread.start();
        Display.getDisplay(this.midlet).setCurrent(this.screen);
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        // TOP anchoring puts the text's top edge at the midpoint, so the title sits just below
        // true centre.
        g.drawString("斗地主", this.getWidth() >> 1, this.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
    }
}
