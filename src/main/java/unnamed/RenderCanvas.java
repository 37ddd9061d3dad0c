/*
 * Canvas whose paint draws subclass content and then the shared header. While painting it counts
 * itself in a Screen busy slot: 4 for DoubleBufferCanvas, 5 otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class RenderCanvas
extends Canvas {

  public abstract void paintContent(Object graphics);

  public final void paint(Graphics graphics) {
    int slot = (this instanceof DoubleBufferCanvas) ? 4 : 5;
    ++Screen.busyCounters[slot];
    paintContent(graphics);
    HtmlPage.paintHeader(graphics, this instanceof DoubleBufferCanvas);
    --Screen.busyCounters[slot];
  }
}
