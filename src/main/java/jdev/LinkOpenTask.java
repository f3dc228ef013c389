package jdev;

import javax.microedition.midlet.MIDlet;

final class LinkOpenTask implements Runnable {
    LinkOpenTask(GameScreen gs) {
        super();
    }

    public final void run() {
        try {
            ((MIDlet)CatMID.instance).platformRequest("http://games.example");
        }
        catch(Exception e) {
        }
    }
}
