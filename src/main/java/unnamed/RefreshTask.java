/*
 * Timer task that calls Screen.tick on each run unless FM.paused is set.
 */
package unnamed;

import java.util.TimerTask;

import survol.FM.FM;

public class RefreshTask extends TimerTask {

    public final void run() {
        if (FM.paused) return;
        Screen.tick();
    }
    
}
