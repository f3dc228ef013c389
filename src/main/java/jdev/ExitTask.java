package jdev;

import javax.microedition.midlet.MIDlet;

final class ExitTask implements Runnable {
    private GameScreen game;

    ExitTask(GameScreen gs) {
        super();
        this.game = gs;
    }

    public final void run() {
        try {
            ((MIDlet)CatMID.instance).platformRequest("http://games.example");
        }
        catch(Exception e) {
        }
        GameScreen.setQuitRequested(this.game, true);
        CatMID.exitApp();
    }
}
