package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a Canvas that
 * covers the whole screen, through MIDP 2.0's full-screen mode.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Unlike Nokia's class, this stub defines no KEY_SOFTKEY constants.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
