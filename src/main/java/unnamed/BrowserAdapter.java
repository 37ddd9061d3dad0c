/*
 * Adapts a Screen for browsing by passing display, redraw, command, idle and input calls to the
 * shared Screen.engine. getDisplayable also marks the browser as shown before it returns the
 * canvas.
 */
package unnamed;

public class BrowserAdapter extends Screen {

	public final Object getDisplayable() {
		setBrowserShown(true);
		return Screen.canvas;
	}
	

	public final void refresh() {
		// Clears the inherited dirty flag before asking the engine to redraw.
		dirty = false;
		Screen.engine.requestRedraw();
	}

	public final String getCommand(boolean longPress) {
	    return Screen.engine.getCommand();      
	}

	public final void onIdle() {
		Screen.engine.tick();
	}

	public final void onInput(int dx, int dy, int repeat) {
		Screen.engine.applyDelta(dx, dy, repeat);
	}


    
}
