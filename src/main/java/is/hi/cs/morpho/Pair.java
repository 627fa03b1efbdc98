/*
 * Mutable list cells; SETHEAD and SETTAIL change them in place, and toString follows the tail
 * chain to print a whole list.
 */
package is.hi.cs.morpho;

/**
 * A list cell. The empty list is null, so a list is a chain of pairs whose last tail is null.
 */
public class Pair
{
  public Object head;
  public Object tail;

  public Pair(Object head, Object tail)
  {
    this.head = head;
    this.tail = tail;
  }

  /**
   * Writes the list in brackets with its elements separated by commas, e.g. [a,b,c]; a null
   * element, the empty list, is written [].
   */
  public String toString()
  {
    StringBuilder s = new StringBuilder("[");
    Object o = this;
    while (o instanceof Pair)
    {
      Object h = ((Pair) o).head;
      s.append(h == null ? "[]" : h.toString());
      o = ((Pair) o).tail;
      // A comma comes before anything further, a cell or a bare tail, so Pair(1, 2) prints [1,2]
      // and Pair(a, null) prints [a].
      if (o != null) s.append(',');
    }
    // A tail that is not a list is written as the last element
    if (o != null) s.append(o);
    return s.append(']').toString();
  }
}
