/*
 * Calls builtins straight through Builtins.execute with a fresh Environment for each call, with no
 * bytecode run; the calls share only the static process and Machine.args, which main sets before
 * GETARGS reads them.
 */
import is.hi.cs.morpho.*;
import is.hi.cs.morpho.Process;
import java.math.BigInteger;

/**
 * Plays the part of the machine: hands its arguments to GETARGS, adds them up with ADD, lists them
 * with CONS and writes the list and the sum through CONCAT, WRITE and WRITELN. With 2 3 4 it
 * writes "[2,3,4] 9".
 */
public class Example
{
  static Process process = new Process(new Object[0]);

  // Puts the arguments in slots 0, 1, 2... and runs the builtin
  static Object call(int selector, Object... args) throws Throwable
  {
    Environment env = new Environment();
    for (int i = 0; i != args.length; i++)
      env.set(i, args[i]);
    return Builtins.execute(process, env, selector);
  }

  public static void main(String[] argv) throws Throwable
  {
    Machine.args = argv;
    Object[] args = (Object[]) call(Builtins.GETARGS);
    Object sum = BigInteger.ZERO;
    Object list = null;
    // Walks the arguments from last to first so that each CONS puts an earlier number in front,
    // leaving the list in argument order.
    for (int i = args.length - 1; i >= 0; i--)
    {
      BigInteger n = new BigInteger((String) args[i]);
      sum = call(Builtins.ADD, sum, n);
      list = call(Builtins.CONS, n, list);
    }
    call(Builtins.WRITE, call(Builtins.CONCAT, call(Builtins.CONCAT, list, " "), sum));
    call(Builtins.WRITELN);
  }
}
