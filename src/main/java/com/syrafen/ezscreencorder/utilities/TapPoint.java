package com.syrafen.ezscreencorder.utilities;

/**
 * Screen position of a bubble tap, sent from handleBubbleTap to the service handler, which opens
 * the menu there.
 */
public class TapPoint {
    public int x;
    public int y;

    public TapPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
