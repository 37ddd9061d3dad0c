package unnamed;

public class BrowserAdapter extends Screen {

	public final Object getDisplayable() {
		setPaused(true);
		return Screen.bootstrap;
	}
	

	public final void refresh() {
		dirty = false;
		Screen.engine.countTick();
	}

	public final String getCommand(boolean cancel) {
	    return Screen.engine.getTitle();      
	}

	public final void onIdle() {
		Screen.engine.tick();
	}

	public final void onInput(int dx, int dy, int k) {
		Screen.engine.applyDelta(dx, dy, k);
	}


    
}
