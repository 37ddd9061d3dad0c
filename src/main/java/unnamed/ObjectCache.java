/*
 * Keeps entries most recently used first in a singly linked list: find moves a hit to the head and
 * add inserts there. Once size exceeds capacity, only the first trimTarget entries, three quarters
 * of capacity, are kept.
 */
package unnamed;

import survol.FM.FM;

public class ObjectCache {
  public int trimTarget;
  public int capacity;
  public int maxCapacity;
  public int size = 0;
  public String label;
  public CacheEntry head;

  public ObjectCache(int maxCapacity, String label) {
    this.label = "CR-" + label + ".";
    this.maxCapacity = maxCapacity;
    setCapacity(maxCapacity);
  }

  public final String toString() {
    return label;
  }

  private final void evictOldest() {
    CacheEntry node = head;
    // Walks to the entry at position trimTarget and releases every entry after it, so capacity 20
    // keeps 15 of 21.
    for (int i = trimTarget; --i > 0; ) {
      node = node.next;
    }
    while (null != (node = node.removeNext())) {
    }
  }

  public final CacheEntry find(String key) {
    CacheEntry entry = head;
    while (entry != null) {
      if (key.equals(entry.key)) {
        break;
      }
      entry = entry.next;
    }
    if (entry != null) {
      entry.moveToFront();
    }
    return entry;
  }

  public final void add(CacheEntry entry) {
    entry.owner = this;
    entry.next = head;
    head = entry;
    if (++size > capacity) {
      evictOldest();
    }
  }

  private final void setCapacity(int refDataSize) {
    FM.print(label + refDataSize);
    capacity = refDataSize;
    trimTarget = refDataSize * 3 / 4;
  }

  /**
   * Each call cuts capacity by a sixth while it exceeds three fifths of maxCapacity; from 60 it
   * goes to 50, 41, 34 and then stays.
   */
  public final int trimCapacity() {
    if (capacity > maxCapacity * 3 / 5) {
      shrink();
    }
    return capacity;
  }

  private final void shrink() {
    setCapacity(capacity * 5 / 6);
    if (size > capacity) {
      evictOldest();
    }
  }
}
