package com.transsion.json;

import java.util.HashSet;
import java.util.Set;

/**
 * A set that also holds everything its parent holds; used for the objects on the way down.
 */
public class ChainedSet extends HashSet<Object> {

  private final Set<?> parent;

  public ChainedSet(Set<?> parent) {
    this.parent = parent;
  }

  @Override
  public boolean contains(Object o) {
    return super.contains(o) || (parent != null && parent.contains(o));
  }

  public Set<?> getParent() {
    return parent;
  }

}
