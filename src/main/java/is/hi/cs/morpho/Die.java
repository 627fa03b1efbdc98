package is.hi.cs.morpho;

/**
 * Thrown by the DIE builtin.
 */
public class Die extends Throwable
{
}
