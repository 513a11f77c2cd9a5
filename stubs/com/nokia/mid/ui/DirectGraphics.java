/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the members
 * the game calls. Drawing goes through MIDP's Graphics.drawRegion (see DirectUtils).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
