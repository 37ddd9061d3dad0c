/*
 * Keeps a singly linked list of commands to deliver to StringListener recipients, sorted by due
 * tick. Creating a call first unlinks any earlier pending call for the same recipient, so the new
 * call replaces it. runDue is called from Screen.tick and delivers each call whose due tick has
 * been reached, in list order.
 */
package unnamed;

public class DeferredCall {
    public DeferredCall next;
    public int due;
    public StringListener target;
    public String command;
    public static DeferredCall head;

    public DeferredCall(final StringListener recipient, final int delay,
            final String command) {
        // For example, tickCount 10 and delay 3 give due 13. The scan below passes over entries
        // with an equal due tick, so calls due on the same tick keep their creation order.
        due = Screen.tickCount + delay;
        target = recipient;
        this.command = command;
        // The old entry is removed before the scan, so prev can never end up pointing at a node
        // that has already left the list.
        unlink(recipient);
        // keep the list ordered by due tick
        DeferredCall item = head;
        DeferredCall prev = null;
        while (((item != null) && (item.due <= due))) {
            prev = item;
            item = item.next;
        }
        next = item;
        link(prev, this);
    }

    public static void unlink(final StringListener recipient) {
        DeferredCall item = head;
        DeferredCall prev = null;
        while (((item != null) && (item.target != recipient))) {
            prev = item;
            item = item.next;
        }
        if (item == null) {
            return;
        }
        link(prev, item.next);
    }

    /**
     * With no prev, the node becomes the new head.
     */
    private static void link(final DeferredCall prev, final DeferredCall next) {
        if (prev == null) {
            head = next;
            return;
        }
        prev.next = next;
    }

    /**
     * head is advanced before onSelect runs, so a callback may add or cancel calls. A new call
     * made with delay 0 is still due and runs in this same pass.
     */
    public static void runDue() {
        while (((head != null) && (head.due <= Screen.tickCount))) {
            final StringListener recipient = head.target;
            final String command = head.command;
            head = head.next;
            recipient.onSelect(command);
        }
    }
}
