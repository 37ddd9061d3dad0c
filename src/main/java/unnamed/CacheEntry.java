/*
 * Node of the singly linked list an ObjectCache keeps; it can move itself to the head, drop
 * itself, or drop the entry after it, and keeps the owner's size count in step.
 */
package unnamed;

public abstract class CacheEntry {
  public CacheEntry next;
  public ObjectCache owner;
  public String key;

  public abstract void release();

  public final void remove() {
    moveToFront();
    owner.head = next;
    next = null;
    release();
    --owner.size;
  }

  /**
   * Releases the following entry, unlinks it and returns it.
   */
  public final CacheEntry removeNext() {
    CacheEntry entry = next;
    if (entry != null) {
      next = null;
      // The released entry keeps its own next link, so a caller can go on calling removeNext on it
      // to cut the rest of the chain.
      entry.release();
      --owner.size;
    }
    return entry;
  }

  public final void moveToFront() {
    if (owner.head == this) {
      return;
    }
    CacheEntry prev = null;
    CacheEntry entry = owner.head;
    while (entry != null && entry != this) {
      prev = entry;
      entry = entry.next;
    }
    // Asserts that this entry was found in its owner's list and had a predecessor, which holds
    // whenever it is not already the head.
    UiUtil.requireTrue(entry == this && prev != null, 410);
    prev.next = next;
    next = owner.head;
    owner.head = this;
  }
}
