/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. Written from its one
 * caller, C: a MIDP Canvas that shows itself in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here; Nokia's FullCanvas throws IllegalStateException on addCommand.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
