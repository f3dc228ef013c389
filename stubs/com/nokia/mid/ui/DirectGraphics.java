/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
 * Only the call GameScreen makes: drawImage with a manipulation of 90, 180 or 270
 * (counter-clockwise turns), 8192 (horizontal flip) or 16384 (vertical flip).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's declares many more methods.
 */
public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
