/*
 * MIDlet entry point that builds one GameScreen in its static block. On start it either shows a
 * SplashCanvas wrapping that screen, or starts the game thread and shows the screen itself.
 * exitApp shuts the MIDlet down through the static instance.
 */
package jdev;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
    public static boolean showExtras;
    private static GameScreen gameCanvas;
    public static CatMID instance;
    public static SplashCanvas splashScreen;

    static {
        CatMID.gameCanvas = new GameScreen();
        CatMID.showExtras = true;
    }

    public CatMID() {
        super();
        CatMID.instance = this;
    }

    public void startApp() {
        if(CatMID.gameCanvas == null) {
            CatMID.gameCanvas = new GameScreen();
        }
        // showExtras is set true in the static block, so the splash path is taken unless other
        // code clears the flag first.
        if(CatMID.showExtras) {
            CatMID.splashScreen = new SplashCanvas(CatMID.instance, CatMID.gameCanvas);
            Display.getDisplay(this).setCurrent(CatMID.splashScreen);
        }
        else {
            CatMID.gameCanvas.gameThread.start();
            Display.getDisplay(this).setCurrent(CatMID.gameCanvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        CatMID.instance.destroyApp(true);
        CatMID.instance.notifyDestroyed();
        CatMID.instance = null;
    }
}
