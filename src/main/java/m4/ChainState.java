package m4;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable list of connection keys with an index and a flag.
 *
 * @see ConnectionKey
 */
final class ChainState {
  private final List<ConnectionKey> items;
  private final int index;
  private final boolean flag;

  /**
   * @param items   list of connection keys, copied
   * @param index   index
   * @param flag    flag, part of equality
   */
  ChainState(List<ConnectionKey> items, int index, boolean flag) {
    // The copy keeps later changes to the caller's list out of this state.
    this.items = new ArrayList<>(items);
    this.index = index;
    this.flag = flag;
  }

  /** Retrieve the list of items stored in the inner list */
  List<ConnectionKey> getItems() {
    // Returns the stored copy itself, not a new list.
    return items;
  }

  int getIndex() {
    return index;
  }

  /**
   * Check if the inputs match
   *
   * @param items list to compare with
   * @return true if equal, false otherwise
   */
  boolean matchesItems(List<ConnectionKey> items) {
    return this.items.equals(items);
  }

  @Override
  public boolean equals(Object rhs) {
    if (!(rhs instanceof ChainState)) {
      return false;
    }
    ChainState r = (ChainState) rhs;
    // index takes no part in equality or the hash; only items and flag do.
    return items.equals(r.getItems()) && flag == r.flag;
  }

  @Override
  public int hashCode() {
    return (items.hashCode() ^ Boolean.valueOf(flag).hashCode());
  }

  @Override
  public String toString() {
    return "{ " + items + " }";
  }
}
