/*
 * Holds what MAKEFIBER reads to build a fiber's first activation record.
 */
package is.hi.cs.morpho;

/**
 * A function value: its code, its entry pc and the environment its free variables resolve in.
 */
public class Closure
{
  public Object[] code;
  public int pc;
  public Environment access;
}
