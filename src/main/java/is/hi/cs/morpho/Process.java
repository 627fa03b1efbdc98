/*
 * Holds the running fiber's registers, its pc and activation record, which builtins read and
 * replace through the getters and setters. FiberState copies the two to make a continuation, and
 * getCurrent returns such a copy. Ready fibers wait in a first-in-first-out deque, and the code
 * array is fixed when the process is built.
 */
package is.hi.cs.morpho;

import java.util.ArrayDeque;

/**
 * A running process: its code, the running fiber's pc and activation record, and the queue of
 * fibers that are ready to run.
 */
public class Process
{
  // The record that issued the last TRANSFER
  public ActivationRecord theLastTransferSourceActivationRecord;
  private final Object[] code;
  private int pc;
  private ActivationRecord ar;
  private final ArrayDeque<FiberState> ready = new ArrayDeque<FiberState>();

  public Process(Object[] code)
  {
    this.code = code;
  }

  public Object[] getCode()
  {
    return code;
  }

  public int getPC()
  {
    return pc;
  }

  public void setPC(int pc)
  {
    this.pc = pc;
  }

  public ActivationRecord getAR()
  {
    return ar;
  }

  public void setAR(ActivationRecord ar)
  {
    this.ar = ar;
  }

  /** Returns the state of the running fiber. */
  public FiberState getCurrent()
  {
    return new FiberState(this);
  }

  /** Queues a fiber that is ready to run. */
  public void add(FiberState fs)
  {
    ready.add(fs);
  }

  public int getNumReady()
  {
    return ready.size();
  }

  /**
   * Returns the list of return pcs from the current record along the control links, innermost
   * first, down to the record whose control link is itself or null.
   */
  public Pair getControlTrace()
  {
    Pair first = null, last = null;
    // Stopping at a self-linked record as well as at null lists a fiber's bottom record once
    // instead of looping: records with rp 8, 5 and -1, the last linked to itself, give [8,5,-1].
    for (ActivationRecord r = ar; r != null; r = (r.control == r) ? null : r.control)
    {
      Pair next = new Pair(r.rp, null);
      if (last == null)
        first = next;
      else
        last.tail = next;
      last = next;
    }
    return first;
  }
}
