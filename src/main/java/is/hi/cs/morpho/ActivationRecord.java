/*
 * A frame in the chain that Process.getControlTrace walks; a record whose control link is itself
 * ends that chain, as a MAKEFIBER record does.
 */
package is.hi.cs.morpho;

/**
 * One activation: its environment, the code it runs, the control link to its caller's record and
 * the pc to return to there.
 */
public class ActivationRecord
{
  public ActivationRecord control;
  public Environment env;
  public Object[] code;
  public int rp; // Return pc

  public ActivationRecord(ActivationRecord control, Environment env, Object[] code)
  {
    this.control = control;
    this.env = env;
    this.code = code;
  }
}
