// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Only the member that the game calls is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
    private DirectUtils()
    {
    }

    /** Wraps a Graphics in the extended drawing interface. */
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
