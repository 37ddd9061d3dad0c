/*
 * Double-buffers rendering into two off-screen images sized to the page view. beginFrame hands out
 * the back buffer's Graphics. endFrame paints labels and the folder icon on it, flips bufferIndex
 * and requests a repaint. paintContent copies the other, finished image below the header.
 * busyCount counts frames and paints in progress so a paint never copies a frame still being
 * drawn, and pointer gestures are turned into scroll deltas for the engine.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import survol.FM.FM;

public class DoubleBufferCanvas extends RenderCanvas
{
	public Image buffers[];
	public Graphics graphics[];
	public int bufferIndex=0;
	public Graphics current;
	public int busyCount;
	public int latency=10;
	private final boolean hasBuffers()
	{
		return graphics != null&&graphics[0] != null&&graphics[1] != null;
	}
	private final void ensureBuffer(int at)
	{
		if (null == buffers[at])
		{
			buffers[at]=
				Image.createImage(HtmlPage.viewWidth,
					HtmlPage.scrollRange);
		}
		if (null == graphics[at]&&null != buffers[at])
		{
			graphics[at]=buffers[at].getGraphics();
		}
	}
	/**
	 * Returns false when either image or its Graphics could not be created; callers then skip
	 * drawing.
	 */
	public final boolean ensureBuffers()
	{
		if (hasBuffers())
		{
			return true;
		}
		if (null == buffers)
		{
			buffers=(new Image[2]);
		}
		if (null == graphics)
		{
			graphics=(new Graphics[2]);
		}
		ensureBuffer(0);
		ensureBuffer(1);
		return hasBuffers();
	}

	public final Object beginFrame()
	{
		if (!ensureBuffers())
		{
			return null;
		}
		busyCount++;
		// While another frame or paint is active, up to nine requests return null; the tenth
		// proceeds and resets busyCount to 1. A successful begin restores latency to 10. A
		// non-null result must be paired with endFrame.
		if (busyCount > 1)
		{
			// skip frames while busy, until latency runs out
			if (--latency>0)
			{
				FM.print("");
				--busyCount;
				return null;
			}
			else
			{
				busyCount=1;
			}
		}
		latency=10;
		current=graphics[bufferIndex];
		LabelView.resetCurrent();
		return current;
	}

	public final void endFrame()
	{
		try
		{
			LabelView.paintAll(current);
			Screen.engine.drawFolderIcon(current);
		}
		catch (Throwable t)
		{
			Screen.reportError(t, 2704);
		}
		bufferIndex^=1;
		if (busyCount > 0)
		{
			--busyCount;
		}
		else
		{
			FM.print(""+busyCount);
		}
		repaint();
	}
	public final void paintContent(Object g)
	{
		if (!hasBuffers())
		{
			return;
		}
		// Copies only when nothing else holds busyCount; the decrement below runs in both cases.
		if (++busyCount==1)
		{
			try
			{
				Draw.drawImage(g, buffers[1-bufferIndex], 0, HtmlPage.headerHeight);
			}
			catch (Throwable t)
			{
				Screen.reportError(t, 2705);
			}
		}
		busyCount--;
	}

	public final void keyPressed(int keyCode)
	{
		Screen.keyPressed(keyCode, getGameAction(keyCode));
	}

	public final void keyReleased(int keyCode)
	{
		Screen.keyReleased();
	}

	public int pressX, pressY=-1;

	public final void pointerPressed(int pressX, int pressY)
	{
		if (SettingsLoader.usePointer)
		{
			this.pressX=pressX;
			this.pressY=pressY;
		}
	}

	/**
	 * Movement is scaled down. Releasing 23 px right and 4 px down from the press gives dx 4 and
	 * dy 0, so setDelta(4, 0, 0); under 5 px across and 6 px down, nothing moves. pressY starts at
	 * -1, so a release before any press is ignored.
	 */
	public final void pointerReleased(int x, int y)
	{
		if (SettingsLoader.usePointer&&pressY>=0)
		{
			int dx=(x-pressX)/5;
			int dy=(y-pressY)/6;
			if (dx != 0||dy != 0)
			{
				Screen.engine.setDelta(dx, dy, 0);
			}
		}
	}
	public final void pointerDragged(int x, int y)
	{
		if (SettingsLoader.usePointer&&pressY>=0)
		{
			Screen.engine.setDelta((x-pressX)/3, (y-pressY)/3, 1);
		}
	}
}
