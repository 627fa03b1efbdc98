/*
 * A mutable holder; TRANSFER overwrites a saved state's fields in place instead of making a new
 * one.
 */
package is.hi.cs.morpho;

/**
 * A fiber's continuation: the pc and activation record to resume at.
 */
public class FiberState
{
  public int pc;
  public ActivationRecord ar;

  /** Starts out as the current state of the given process. */
  public FiberState(Process p)
  {
    pc = p.getPC();
    ar = p.getAR();
  }
}
