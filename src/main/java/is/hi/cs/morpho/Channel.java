/*
 * canRead and isClosed both return the flag and canWrite returns its negation; nothing reopens a
 * channel once close sets the flag.
 */
package is.hi.cs.morpho;

/**
 * A channel between fibers. No value passes through it here, so its state is whether it is
 * closed: an open channel can be written but not read without waiting, a closed one reads EOF at
 * once and takes no writes.
 */
public class Channel
{
  public static final Object EOF = new Object(); // End-of-file token
  private boolean closed = false;

  public boolean canRead()
  {
    return closed;
  }

  public boolean canWrite()
  {
    return !closed;
  }

  public void close()
  {
    closed = true;
  }

  public boolean isClosed()
  {
    return closed;
  }
}
