package is.hi.cs.morpho;

/**
 * The machine's global state.
 */
public class Machine
{
  // Arguments of the program the machine runs; null until whoever starts the machine sets them
  public static String[] args = null;
}
