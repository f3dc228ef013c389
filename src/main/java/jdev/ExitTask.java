/*
 * Runnable that asks the platform to open a fixed web address and ignores any failure, then flags
 * the game as quitting and exits the MIDlet.
 */
package jdev;

final class ExitTask implements Runnable {
    private GameScreen game;

    ExitTask(GameScreen gs) {
        super();
        this.game = gs;
    }

    public final void run() {
        try {
            CatMID.instance.platformRequest("http://games.example");
        }
        catch(Exception e) {
        }
        this.game.setQuitRequested(true);
        CatMID.exitApp();
    }
}
