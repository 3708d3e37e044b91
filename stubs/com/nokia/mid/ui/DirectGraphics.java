// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// The game calls no member of it; it only holds the Graphics it extends.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }
}
