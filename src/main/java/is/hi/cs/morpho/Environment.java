/*
 * Slots live in an array that grows on demand: setting past the end copies it to exactly i + 1
 * entries, and reading past the end gives null.
 */
package is.hi.cs.morpho;

import java.util.Arrays;

/**
 * The slots of one activation. A builtin's arguments stand in slots 0, 1, 2... in call order.
 */
public class Environment
{
  public Environment access; // Access link, the environment that free variables resolve in
  private Object[] slots = new Object[3];

  /** Returns slot i, or null for a slot never set. */
  public Object get(int i)
  {
    return i < slots.length ? slots[i] : null;
  }

  public void set(int i, Object value)
  {
    if (i >= slots.length)
      slots = Arrays.copyOf(slots, i + 1);
    slots[i] = value;
  }
}
