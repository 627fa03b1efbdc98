package is.hi.cs.morpho;

/**
 * Thrown to give up the running fiber.
 */
public class Yield extends Throwable
{
}
