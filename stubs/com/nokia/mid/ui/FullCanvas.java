// Stand-in for the Nokia UI API class, which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    /// @brief Key code of the left soft key.
    public static final int KEY_SOFTKEY1 = -6;
    /// @brief Key code of the right soft key.
    public static final int KEY_SOFTKEY2 = -7;

    /**
     * Sets the full screen mode.
     */
    protected FullCanvas() {
        // Unlike Nokia's FullCanvas, this stub leaves addCommand working instead of throwing
        // IllegalStateException.
        setFullScreenMode(true);
    }

} // class FullCanvas
