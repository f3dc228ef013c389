/*
 * Runnable that asks the platform to open a fixed web address and silently ignores any failure.
 */
package jdev;

final class LinkOpenTask implements Runnable {
    LinkOpenTask(GameScreen gs) {
        super();
    }

    public final void run() {
        try {
            CatMID.instance.platformRequest("http://games.example");
        }
        catch(Exception e) {
        }
    }
}
