/*
 * Executes the interpreter's numbered built-in operations and gives each one a printable name.
 * execute reads its arguments positionally from the environment's slots 0, 1, 2 and so on,
 * switches on the selector, and returns a boxed result or throws. Before the switch, numeric
 * selectors widen Short, Integer and Long operands to BigInteger, so arithmetic and comparisons
 * see one integer type. Fiber, ready-queue, trace and code selectors act on the Process passed in;
 * RANDOM uses one static Random shared by all callers. getOpName maps the same selector constants
 * back to names for display.
 */
package is.hi.cs.morpho;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class Builtins
{
  /**
   * Each constant is a selector passed to execute and named by getOpName. The numbers have gaps,
   * so a value that has no case in the switch reaches the default branch and throws.
   */
  public static final int ADD=1;
  public static final int SUB=2;
  public static final int MUL=3;
  public static final int DIV=4;
  public static final int EQ=5;
  public static final int NE=6;
  public static final int LT=7;
  public static final int GT=8;
  public static final int LE=9;
  public static final int GE=10;
  public static final int MOD=11;
  /**
   * Selectors at or below this bound get the numeric widening at the top of execute. It is not
   * itself an operation: getOpName(15) returns "Unknown", and execute with 15 reads two arguments
   * and then throws "Builtin not found".
   */
  public static final int MAXNUMOP=15;
  public static final int WRITE=16;
  public static final int WRITELN=17;
  public static final int MAKEFIBERSTATE=18;
  public static final int MAKEFIBER=19;
  public static final int TRANSFER=20;
  public static final int ARRAYGET=21;
  public static final int ARRAYPUT=22;
  public static final int MAKEHASHMAP=23;
  public static final int MAKEARRAY=24;
  public static final int ARRAYLENGTH=25;
  public static final int ISARRAY=26;
  public static final int ISHASHMAP=27;
  public static final int MAKEUNIQUE=28;
  public static final int CONS=29;
  public static final int HEAD=30;
  public static final int TAIL=31;
  public static final int ISPAIR=32;
  public static final int SETHEAD=33;
  public static final int SETTAIL=34;
  public static final int MAKELIST=35;
  public static final int MAKECHANNEL=38;
  public static final int FINDCLASS=41;
  public static final int CLASSNAME=42;
  public static final int FINDMETHOD=43;
  public static final int FINDFIELD=44;
  public static final int GETFIELD=45;
  public static final int SETFIELD=46;
  public static final int INVOKEMETHOD=47;
  public static final int MAKEOBJECT=48;
  public static final int FINDCONSTRUCTOR=49;
  public static final int ISINSTANCEOF=50;
  public static final int ISARRAYCLASS=51;
  public static final int MAKEARRAYOFCLASS=52;
  public static final int CLASSOF=53;
  public static final int JAVA_ARRAYGET=54;
  public static final int JAVA_ARRAYSET=55;
  public static final int BYTE=56; // Convert to a byte
  public static final int SHORT=57; // Convert to a short
  public static final int INT=58; // Convert to an int
  public static final int LONG=59; // Convert to a long
  public static final int BIGINTEGER=60; // Convert to a BigInteger
  public static final int DOUBLE=61; // Convert to a double
  public static final int EXIT=62;
  public static final int GETCURRENT=63;
  public static final int MAKEREADY=64;
  public static final int GETTRACE=67;
  public static final int GETARGS=69;
  public static final int INC=70;
  public static final int DEC=71;
  public static final int GETNUMREADY=72;
  public static final int CONCAT=73;
  public static final int NEG=74;
  public static final int CHAR=75;
  public static final int CANREADCHANNEL=76;
  public static final int CANWRITECHANNEL=77;
  public static final int ISSTRING=78;
  public static final int ISCHAR=79;
  public static final int ISBYTE=80;
  public static final int ISSHORT=81;
  public static final int ISINTEGER=82;
  public static final int ISLONG=83;
  public static final int ISBYTESIZE=84;
  public static final int ISSHORTSIZE=85;
  public static final int ISINTEGERSIZE=86;
  public static final int ISLONGSIZE=87;
  public static final int ISDOUBLE=88;
  public static final int ISBIGINTEGER=89;
  public static final int ISBOOLEAN=90;
  public static final int SAME=91; // Same object (identical)
  public static final int CLOSECHANNEL=92; // Close channel
  public static final int ISCHANNELCLOSED=93; // Is channel closed
  public static final int CHANNELEOF=94; // Channel end-of-file "token"
  public static final int RANDOM=95; // Return a random integer between 0 and the given value,
                                     // e.g. (RANDOM 100) gives a value between 0 and 99, inclusive.

  static private Random rand = new Random();

  public static final int GETCODE=96; // Return the code of the current process

  public static final int DIE=97; // Throw the Die exception

  /**
   * Wrong argument types raise Error rather than an exception. Checked exceptions from reflection,
   * such as ClassNotFoundException or NoSuchMethodException, propagate through the throws clause.
   * A missing argument shows up as whatever env.get returns for that slot.
   */
  static public Object execute(Process p, Environment env, int selectorIndex)
    throws Exception, Yield, Die
  {
    Object arg1 = null, arg2 = null;
    // Pre-processing for arithmetic
    if (selectorIndex <= MAXNUMOP)
    {
      // Both slots are read for every selector up to MAXNUMOP, including EQ and NE, so equality
      // also compares the widened values.
      arg1 = env.get(0);
      arg2 = env.get(1);
      // If first or second argument is a Long, Integer or Short, convert it
      // to a BigInteger
      if (arg1 instanceof Long)
        arg1 = BigInteger.valueOf((Long) arg1);
      else if (arg1 instanceof Integer)
        arg1 = BigInteger.valueOf((Integer) arg1);
      else if (arg1 instanceof Short)
        arg1 = BigInteger.valueOf((Short) arg1);
      // Byte, Character and Double operands are not widened. For example, ADD of Integer 2 and
      // Long 3 becomes BigInteger 2 plus BigInteger 3, giving BigInteger 5. A Byte operand keeps
      // its type and falls through to the error branch.
      if (arg2 instanceof Long)
        arg2 = BigInteger.valueOf((Long) arg2);
      else if (arg2 instanceof Integer)
        arg2 = BigInteger.valueOf((Integer) arg2);
      else if (arg2 instanceof Short)
        arg2 = BigInteger.valueOf((Short) arg2);
    }
    switch (selectorIndex)
    {
    case ADD:
      // After widening, both operands must be in the same family. BigInteger 2 plus Double 1.5
      // matches neither case and throws Error. Integer results are always BigInteger, never the
      // narrower input type.
      if (arg1 instanceof BigInteger &&
          arg2 instanceof BigInteger)
        return ((BigInteger) arg1).add((BigInteger) arg2);
      else if (arg1 instanceof Double &&
               arg2 instanceof Double)
        return ((Double) arg1).doubleValue() +
          ((Double) arg2).doubleValue();
      else
        throw new Error("Operation not allowed on these arguments");
    case SUB:
      if (arg1 instanceof BigInteger &&
          arg2 instanceof BigInteger)
        return ((BigInteger) arg1).subtract((BigInteger) arg2);
      else if (arg1 instanceof Double &&
          arg2 instanceof Double)
        return ((Double) arg1).doubleValue() -
          ((Double) arg2).doubleValue();
      else
        throw new Error("Operation not allowed on these arguments");
    case MUL:
      if (arg1 instanceof BigInteger &&
          arg2 instanceof BigInteger)
        return ((BigInteger) arg1).multiply((BigInteger) arg2);
      else if (arg1 instanceof Double &&
          arg2 instanceof Double)
        return ((Double) arg1).doubleValue() *
          ((Double) arg2).doubleValue();
      else
        throw new Error("Invalid arguments");
    case DIV:
      // BigInteger.divide truncates toward zero, so -7 / 2 gives -3, and it throws
      // ArithmeticException on a zero divisor. Double division by zero gives Infinity or NaN
      // instead.
      if (arg1 instanceof BigInteger &&
          arg2 instanceof BigInteger)
        return ((BigInteger) arg1).divide((BigInteger) arg2);
      else if (arg1 instanceof Double &&
          arg2 instanceof Double)
        return ((Double) arg1).doubleValue() /
          ((Double) arg2).doubleValue();
      else
        throw new Error("Operation not allowed on these arguments, args are " + arg1 + " and " + arg2 +
                        " of types " + arg1.getClass() + " and " + arg2.getClass());
    case MOD:
      // BigInteger.mod never returns a negative value and throws ArithmeticException for a modulus
      // of zero or below: -7 mod 3 gives 2. The Double branch uses %, which keeps the dividend's
      // sign: -7.0 % 3.0 gives -1.0.
      if (arg1 instanceof BigInteger &&
          arg2 instanceof BigInteger)
        return ((BigInteger) arg1).mod((BigInteger) arg2);
      else if (arg1 instanceof Double && 
          arg2 instanceof Double)
        return ((Double) arg1).doubleValue() %
          ((Double) arg2).doubleValue();
      else
        throw new Error("Operation not allowed on these arguments, args are " + arg1 + " and " + arg2 +
                        " of types " + arg1.getClass() + " and " + arg2.getClass());
    // Because of widening, Integer 5 and Long 5 are equal here as BigInteger 5. BigInteger 1 and
    // Double 1.0 are not equal, because BigInteger.equals requires the same class.
    case EQ:
      if (arg1 == arg2)
        return true;
      // The identity test has already failed, so at most one side is null here and the null case
      // returns false.
      if (arg1 == null) return (arg2 == null) ? true : false;
      if (arg2 == null) return (arg1 == null) ? true : false;
      return arg1.equals(arg2);
    case NE:
      // Two nulls give false and a single null gives true; otherwise the result is the negation of
      // equals on the widened values, as in EQ.
      if (arg1 == null) return (arg2 != null) ? true : false;
      if (arg2 == null) return (arg1 != null) ? true : false;
      return !arg1.equals(arg2);
    case LT:
      // Strings compare lexicographically and widened integers compare numerically. Mixed kinds
      // such as BigInteger and Double pass the Comparable test but make compareTo throw
      // ClassCastException rather than Error.
      if (arg1 instanceof Comparable &&
          arg2 instanceof Comparable)
        return ((Comparable) arg1).compareTo(arg2) < 0;
      else if (env.get(0) instanceof Comparable &&
               env.get(1) instanceof Comparable)
        return ((Comparable) env.get(0)).compareTo(env.get(1)) < 0;
      else
        throw new Error("Invalid arguments");
    case GT:
      if (arg1 instanceof Comparable &&
          arg2 instanceof Comparable)
        return ((Comparable) arg1).compareTo(arg2) > 0;
      else if (env.get(0) instanceof Comparable &&
               env.get(1) instanceof Comparable)
        return ((Comparable) env.get(0)).compareTo(env.get(1)) > 0;
      else
        throw new Error("Invalid arguments");
    case LE:
      if (arg1 instanceof Comparable &&
          arg2 instanceof Comparable)
        return ((Comparable) arg1).compareTo(arg2) <= 0;
      else if (env.get(0) instanceof Comparable &&
               env.get(1) instanceof Comparable)
        return ((Comparable) env.get(0)).compareTo(env.get(1)) <= 0;
      else
        throw new Error("Invalid arguments");
    case GE:
      if (arg1 instanceof Comparable &&
          arg2 instanceof Comparable)
        return ((Comparable) arg1).compareTo(arg2) >= 0;
      else if (env.get(0) instanceof Comparable &&
               env.get(1) instanceof Comparable)
        return ((Comparable) env.get(0)).compareTo(env.get(1)) >= 0;
      else
        throw new Error("Invalid arguments");
    case WRITE: 
      // print(Object) writes "null" for a null argument. The argument itself is returned.
      System.out.print(env.get(0));
      return env.get(0);
    case WRITELN: 
      // Any arguments are ignored; only a line separator is written.
      System.out.println();
      return null;
    case MAKEFIBERSTATE:
      // The returned state is empty and can serve as TRANSFER's first argument, which fills in the
      // current PC and activation record.
      return new FiberState(p);
    case MAKEFIBER:
    {
      /*
        Arguments:
        1. Closure
        Create a fiber state for the given process using the given closure
        Return the new fiber state, but do not run the fiber yet.
      */
      Closure c = (Closure) env.get(0);
      // The new record has a null first link and a fresh Environment whose access field is taken
      // from the closure. rp is set to -1, control points to the record itself, and pc is the
      // closure's entry point. Nothing here runs the fiber; the state is only returned.
      FiberState fs1 = new FiberState(p);
      fs1.ar = new ActivationRecord(null,
				    new Environment(),
				    c.code);
      fs1.ar.env.access = c.access;
      fs1.ar.rp = -1;
      fs1.ar.control = fs1.ar;
      fs1.pc = c.pc;
      return fs1;
    }
    case TRANSFER:
      /*
        Save the current continuation in the first
        argument, then switch to the continuation provided in the
        second argument.
       */
    {
      // This is recorded before any switch, so it holds the record that was current when TRANSFER
      // was called, even when fs1 is null.
      p.theLastTransferSourceActivationRecord = p.getAR();
      FiberState fs1 = (FiberState) env.get(0); // Save current state
      FiberState fs2 = (FiberState) env.get(1); // State to transfer control to
      // A null first argument discards the current continuation. A null second argument leaves PC
      // and AR unchanged, so execution stays where it was.
      if (fs1 != null)
      {
	// Save current state
	fs1.pc = p.getPC();
	fs1.ar = p.getAR();
      }
      if (fs2 != null)
      {
	// Restore state
	p.setPC(fs2.pc);
	p.setAR(fs2.ar);
      }
      // This value is returned after the process's PC and AR have already been replaced by fs2's.
      return env.get(2); // Return the result of this operation
                         // (will be different in different fibers)
    }
    case ARRAYGET:
      // Three kinds of container are accepted: Object arrays indexed by number, Maps keyed by any
      // value, and Strings indexed by character position.
      if (env.get(0) instanceof Object[])
      {
        Object[] a = (Object[]) env.get(0);
        Object o = env.get(1);
        int i;
        // Long and BigInteger indices keep only their low 32 bits, so Long 4294967298 reads index
        // 2. A Double index throws Error, and an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        if (o instanceof Integer)
          i = (Integer) o;
        else if (o instanceof Long)
          i = (int) ((Long) o).longValue();
        else if (o instanceof Short)
          i = ((Short) o).shortValue();
        else if (o instanceof Byte)
          i = ((Byte) o).byteValue();
        else if (o instanceof BigInteger)
          i = ((BigInteger) o).intValue();
        else
          throw new Error("Invalid index type");
        return a[i];
      }
      else if (env.get(0) instanceof Map)
      {
        // Keys are not widened: a key stored as BigInteger 1 from arithmetic is not found by
        // Integer 1. A missing key returns null.
        return ((Map) env.get(0)).get(env.get(1));
      }
      else if (env.get(0) instanceof String)
      {
        Object o = env.get(1);
        int i;
        if (o instanceof Integer)
          i = (Integer) o;
        else if (o instanceof Long)
          i = (int) ((Long) o).longValue();
        else if (o instanceof Short)
          i = ((Short) o).shortValue();
        else if (o instanceof Byte)
          i = ((Byte) o).byteValue();
        else if (o instanceof BigInteger)
          i = ((BigInteger) o).intValue();
        else
          throw new Error("Invalid index type");
        // charAt's result is boxed as a Character. An index out of range throws
        // StringIndexOutOfBoundsException.
        return ((String) env.get(0)).charAt(i);
      }
      else
        throw new Error("Invalid array value: " +
                        (env.get(0) == null ? "null" : env.get(0).toString()));
    case ARRAYPUT:
      if (env.get(0) instanceof Object[])
      {
        Object[] a = (Object[]) env.get(0);
        Object o = env.get(1);
        int i;
        if (o instanceof Integer)
          i = (Integer) o;
        else if (o instanceof Long)
          i = (int) ((Long) o).longValue();
        else if (o instanceof Short)
          i = ((Short) o).shortValue();
        else if (o instanceof Byte)
          i = ((Byte) o).byteValue();
        else if (o instanceof BigInteger)
          i = ((BigInteger) o).intValue();
        else
          throw new Error("Invalid index type");
        // The stored value is returned, not the old element.
        a[i] = env.get(2);
        return a[i];
      }
      else if (env.get(0) instanceof Map)
      {
        // The previous value, or null, is returned. A ConcurrentHashMap from MAKEHASHMAP rejects
        // null keys with NullPointerException.
        Map m = (Map) env.get(0);
        Object o = env.get(2);
        // Storing null removes the key
        if (o == null)
          return m.remove(env.get(1));
        return m.put(env.get(1), o);
      }
      else
        throw new Error("Invalid array value");
    case MAKEHASHMAP:
      // ConcurrentHashMap rejects null values, which is why ARRAYPUT turns a null store into a
      // removal.
      return new ConcurrentHashMap<Object,Object>();
    case MAKEARRAY:
    {
      Object o = env.get(0);
      int i;
      if (o instanceof Integer)
        i = (Integer) o;
      else if (o instanceof Long)
        i = (int) ((Long) o).longValue();
      else if (o instanceof Short)
        i = ((Short) o).shortValue();
      else if (o instanceof Byte)
        i = ((Byte) o).byteValue();
      else if (o instanceof BigInteger)
        i = ((BigInteger) o).intValue();
      else
        throw new Error("Invalid argument type");
      // Elements start as null. A negative size throws NegativeArraySizeException.
      return new Object[i];
    }
    case ARRAYLENGTH:
      // The length is returned as an Integer. A String or Map argument throws ClassCastException
      // here; only Object arrays work.
      return ((Object[]) env.get(0)).length;
    case ISARRAY:
      // Primitive arrays such as int[] are not Object[], so they give false; String[] gives true.
      return env.get(0) instanceof Object[] ? true : false;
    case ISHASHMAP:
      return env.get(0) instanceof Map ? true : false;
    case MAKEUNIQUE:
      // A fresh Object equals only itself, so it works as a unique token under EQ and SAME.
      return new Object();
    case CONS:
      return new Pair(env.get(0), env.get(1));
    case HEAD:
      // A non-Pair argument throws ClassCastException, and null throws NullPointerException; TAIL
      // behaves the same way.
      return ((Pair) env.get(0)).head;
    case TAIL:
      return ((Pair) env.get(0)).tail;
    case ISPAIR:
      return env.get(0) instanceof Pair ? true : false;
    case SETHEAD:
      ((Pair)env.get(0)).head = env.get(1);
      // The pair is changed in place and the same pair is returned, so other references to it see
      // the change.
      return env.get(0);
    case SETTAIL:
      ((Pair)env.get(0)).tail = env.get(1);
      return env.get(0);
    case MAKELIST:
    {
      // First argument is the element count, the elements follow it
      Object i = env.get(0);
      long k;
      // The count must be a Long or an Integer; a BigInteger count from arithmetic throws
      // ClassCastException. The elements sit in slots 1 to count.
      if (i instanceof Long)
        k = (Long) i;
      else
        k = (Integer) i;
      Pair lastPair = null;
      // Building runs from the last slot back to the first, prepending each time, so the list
      // keeps slot order. With count 3 and slots a, b, c, the steps give (c), then (b c), then (a
      // b c). A count of 0 returns null.
      while (k != 0)
      {
        lastPair = new Pair(env.get((int)k), lastPair);
        k--;
      }
      return lastPair;
    }
    case MAKECHANNEL:
      return new Channel();
    case FINDCLASS:
      // Accepts either a Class, returned unchanged, or a fully qualified name. An unknown name
      // throws ClassNotFoundException.
      if (env.get(0) instanceof Class)
        return env.get(0);
      else return Class.forName((String) env.get(0));
    case CLASSNAME:
      // This gives the name of the argument's runtime class; a Class argument therefore yields
      // "java.lang.Class".
      if (env.get(0) == null) return null;
      return env.get(0).getClass().getName();
    case FINDMETHOD:
    {
      // <class> <name> <argtypes>
      int length = 0;
      // The arguments are the class, the method name and a Pair list of Class objects. The list is
      // walked twice, once to count and once to fill the array. A null list means no parameters.
      Pair p1 = (Pair) env.get(2);
      while (p1 != null)
      {
	p1 = (Pair) p1.tail;
	length++;
      }
      // Set p1 to argtypes again
      Class paramTypes[] = new Class[length];
      p1 = (Pair) env.get(2);
      int index = 0;
      while (p1 != null)
      {
	paramTypes[index] = (Class) p1.head;
	p1 = (Pair) p1.tail;
	index++;
      }
      // getMethod finds only public methods, including inherited ones, and throws
      // NoSuchMethodException when none matches.
      return ((Class) env.get(0)).getMethod((String) env.get(1), paramTypes);
    }
    case FINDFIELD:
      // Only public fields are found; otherwise NoSuchFieldException is thrown.
      return ((Class) env.get(0)).getField((String) env.get(1));
    case GETFIELD:
      // The object comes first and the Field second. For a static field the object is ignored.
      return ((Field) env.get(1)).get(env.get(0));
    case SETFIELD:
    {
      Object o = env.get(2);
      ((Field) env.get(1)).set(env.get(0), o);
      // The value passed in is returned. Field.set unwraps boxed values for primitive fields and
      // throws IllegalArgumentException on a type mismatch.
      return o;
    }
    case INVOKEMETHOD:
    {
      // <object> <method> <args list> -> <return value>
      Object o = env.get(0);
      Method m = (Method) env.get(1);
      int length = 0;
      Pair p1 = (Pair) env.get(2);
      while (p1 != null)
      {
	p1 = (Pair) p1.tail;
	length++;
      }
      // Set p1 to the args again
      Object[] parms = null;
      // parms stays null for an empty list, which Method.invoke treats as no arguments.
      if (length != 0) parms = new Object[length];
      p1 = (Pair) env.get(2);
      int index = 0;
      while (p1 != null)
      {
	parms[index] = p1.head;
	p1 = (Pair) p1.tail;
	index++;
      }
      // Arguments are passed as they are, so a BigInteger from arithmetic does not match an int
      // parameter until converted with INT. Exceptions thrown by the target arrive wrapped in
      // InvocationTargetException. For a static method the object is ignored.
      return m.invoke(o, parms);
    }
    case MAKEOBJECT:
    {
      // The first argument is a Constructor, as returned by FINDCONSTRUCTOR, and the second is a
      // Pair list of arguments.
      Constructor c = (Constructor) env.get(0);
      Pair p1 = (Pair) env.get(1);
      int length = 0;
      while (p1 != null)
      {
	p1 = (Pair) p1.tail;
	length++;
      }
      // Unlike INVOKEMETHOD, an array is always built here; it may have zero length.
      Object[] parms = new Object[length];
      p1 = (Pair) env.get(1);
      int index = 0;
      while (p1 != null)
      {
	parms[index] = p1.head;
	p1 = (Pair) p1.tail;
	index++;
      }
      return c.newInstance(parms);
    }
    case FINDCONSTRUCTOR:
    {
      // Get number of argtypes
      int length = 0;
      // The class is in slot 0 and the Pair list of parameter classes in slot 1. It is counted and
      // copied in two passes, as in FINDMETHOD.
      Pair p1 = (Pair) env.get(1);
      while (p1 != null)
      {
	p1 = (Pair) p1.tail;
	length++;
      }
      // Set p1 to argtypes again
      Class paramTypes[] = new Class[length];
      p1 = (Pair) env.get(1);
      int index = 0;
      while (p1 != null)
      {
	paramTypes[index] = (Class) p1.head;
	p1 = (Pair) p1.tail;
	index++;
      }
      return ((Class) env.get(0)).getConstructor(paramTypes);
    }
    case ISINSTANCEOF:
      // The class comes first. A null object gives false.
      return ((Class) env.get(0)).isInstance(env.get(1));
    case ISARRAYCLASS:
      return ((Class) env.get(0)).isArray();
    case MAKEARRAYOFCLASS:
    {
      Object o = env.get(1);
      int i;
      if (o instanceof BigInteger)
        i = ((BigInteger) o).intValue();
      else if (o instanceof Long)
        i = ((Long) o).intValue();
      else if (o instanceof Integer)
        i = (Integer) o;
      else if (o instanceof Byte)
        i = ((Byte) o).intValue();
      else if (o instanceof Short)
        i = ((Short) o).intValue();
      else
        throw new Error("Invalid index type");
      // The component class may be a primitive class, giving for example an int[] that ARRAYGET
      // cannot index but JAVA_ARRAYGET can.
      return Array.newInstance((Class)env.get(0), i);
    }
    case CLASSOF:
      return env.get(0).getClass();
    case JAVA_ARRAYGET:
    {
      Object o = env.get(1);
      int i;
      if (o instanceof BigInteger)
        i = ((BigInteger) o).intValue();
      else if (o instanceof Long)
        i = ((Long) o).intValue();
      else if (o instanceof Integer)
        i = (Integer) o;
      else if (o instanceof Byte)
        i = ((Byte) o).intValue();
      else if (o instanceof Short)
        i = ((Short) o).intValue();
      else
        throw new Error("Invalid index type");      
      // Array.get works on any array type and boxes primitive elements, so an int[] element comes
      // back as an Integer.
      return Array.get(env.get(0), i);
    }
    case JAVA_ARRAYSET:
    {
      Object o = env.get(1);
      int i;
      if (o instanceof BigInteger)
        i = ((BigInteger) o).intValue();
      else if (o instanceof Long)
        i = ((Long) o).intValue();
      else if (o instanceof Integer)
        i = (Integer) o;
      else if (o instanceof Byte)
        i = ((Byte) o).intValue();
      else if (o instanceof Short)
        i = ((Short) o).intValue();
      else
        throw new Error("Invalid index type");      
      // Array.set unwraps boxed values and allows widening: an Integer can go into a long[], but a
      // BigInteger into an int[] throws IllegalArgumentException.
      Array.set(env.get(0), i, env.get(2));
      return env.get(2);
    }
    case BYTE:
    {
      Object o = env.get(0);
      // Only the low 8 bits are kept: 300 becomes 44, and 200 becomes -56. A Double argument is
      // not accepted.
      if (o instanceof BigInteger) return (byte) ((BigInteger) o).intValue();
      else if (o instanceof Long) return (byte) ((Long) o).longValue();
      else if (o instanceof Integer) return (byte) ((Integer) o).intValue();
      else if (o instanceof Short) return (byte) ((Short) o).shortValue();
      else if (o instanceof Character) return (byte) ((Character) o).charValue();
      else if (o instanceof Byte) return o;
      else throw new Error("Invalid argument");
    }
    case SHORT:
    {
      Object o = env.get(0);
      // Only the low 16 bits are kept: 70000 becomes 4464. A Double goes through shortValue, so
      // 3.9 becomes 3.
      if (o instanceof BigInteger) return (short) ((BigInteger) o).intValue(); 
      else if (o instanceof Long) return (short) ((Long) o).longValue();
      else if (o instanceof Integer) return (short) ((Integer) o).intValue();
      else if (o instanceof Short) return o;
      else if (o instanceof Byte) return (short) ((Byte) o).byteValue();
      else if (o instanceof Character) return (short) ((Character) o).charValue();
      else if (o instanceof Double) return ((Double) o).shortValue();
      else throw new Error("Invalid argument");
    }
    case INT:
    {
      Object o = env.get(0);
      // A Double is truncated toward zero, so -2.7 becomes -2. A Long keeps its low 32 bits, so
      // 4294967297 becomes 1.
      if (o instanceof BigInteger) return ((BigInteger) o).intValue(); 
      else if (o instanceof Long) return (int) ((Long) o).longValue();
      else if (o instanceof Integer) return o;
      else if (o instanceof Short) return (int) ((Short) o).shortValue();
      else if (o instanceof Byte) return (int) ((Byte) o).byteValue();
      else if (o instanceof Character) return (int) ((Character) o).charValue();
      else if (o instanceof Double) return ((Double) o).intValue();
      else throw new Error("Invalid argument");
    }
    case LONG:
    {
      Object o = env.get(0);
      // A BigInteger keeps its low 64 bits. A Double is truncated and saturates at the long range;
      // the first Double branch is the one taken.
      if (o instanceof BigInteger) return ((BigInteger) o).longValue(); 
      else if (o instanceof Long) return o;
      else if (o instanceof Integer) return (long) ((Integer) o).intValue();
      else if (o instanceof Short) return (long) ((Short) o).shortValue();
      else if (o instanceof Byte) return (long) ((Byte) o).byteValue();
      else if (o instanceof Double) return (long) ((Double) o).doubleValue();
      else if (o instanceof Character) return (long) ((Character)o).charValue();
      else if (o instanceof Double) return (long) ((Double) o).longValue();
      else throw new Error("Invalid argument");
    }
    case BIGINTEGER:
    {
      Object o = env.get(0);
      // A Double goes through longValue, so 2.9 becomes 2. A Character becomes its code, so 'A'
      // becomes 65.
      if (o instanceof BigInteger) return o; 
      else if (o instanceof Long) return BigInteger.valueOf((Long) o);
      else if (o instanceof Integer) return BigInteger.valueOf((Integer) o);
      else if (o instanceof Short) return BigInteger.valueOf((Short) o);
      else if (o instanceof Byte) return BigInteger.valueOf(((Byte) o).byteValue());
      else if (o instanceof Character) return BigInteger.valueOf(((Character)o).charValue());
      else if (o instanceof Double) return BigInteger.valueOf(((Double)o).longValue());
      else throw new Error("Invalid argument");
    }
    case DOUBLE:
    {
      Object o = env.get(0);
      // A BigInteger beyond the double range becomes Infinity. Byte and Character arguments are
      // not accepted.
      if (o instanceof BigInteger) return ((BigInteger) o).doubleValue(); 
      else if (o instanceof Long) return (double) ((Long) o).longValue();
      else if (o instanceof Integer) return (double) ((Integer) o).intValue();
      else if (o instanceof Short) return (double) ((Short) o).shortValue();
      else if (o instanceof Double) return o;
      else throw new Error("Invalid argument");
    }
    case EXIT:
    {
      Object o = env.get(0);
      int i;
      if (o instanceof BigInteger)
        i = ((BigInteger) o).intValue();
      else if (o instanceof Long)
        i = ((Long) o).intValue();
      else if (o instanceof Integer)
        i = ((Integer) o).intValue();
      else if (o instanceof Byte)
        i = ((Byte) o).intValue();
      else if (o instanceof Short)
        i = ((Short)o).intValue();
      else
        throw new Error("Invalid type of exit code");
      // System.exit does not return normally; the following return exists only to satisfy the
      // compiler.
      System.exit(i);
      return null;
    }
    case GETCURRENT:
      return p.getCurrent();
    case MAKEREADY:
      // The state is handed to the process as given and then returned unchanged.
      p.add((FiberState) env.get(0));
      return env.get(0);
    case GETTRACE:
      return p.getControlTrace();
    case GETARGS:
    {
      // The arguments are copied into a new Object array, so ARRAYPUT on the result never alters
      // Machine.args.
      if (Machine.args == null) return null;
      int length = Machine.args.length;
      Object[] a = new Object[length];
      for (int i = 0; i != length; i++)
        a[i] = Machine.args[i];
      return a;
    }
    case INC: // Increment
    {
      Object o = env.get(0);
      // The box type is kept, so narrow types wrap: Byte 127 becomes -128, and Integer.MAX_VALUE
      // becomes Integer.MIN_VALUE. BigInteger never overflows, and Double is not accepted.
      if (o instanceof BigInteger) return ((BigInteger) o).add(BigInteger.ONE);
      else if (o instanceof Long) return new Long(((Long) o).longValue() + 1);
      else if (o instanceof Integer) return new Integer(((Integer) o).intValue() + 1);
      else if (o instanceof Byte) return new Byte((byte) (((Byte) o).byteValue() + 1));
      else if (o instanceof Short) return new Short((short) (((Short) o).shortValue() + 1));
      else
        throw new Error("Invalid type of argument for builtin INC operation");
    }
    case DEC: // Decrement
    {
      Object o = env.get(0);
      // This mirrors INC, with the same wrapping, so Byte -128 becomes 127.
      if (o instanceof BigInteger) return ((BigInteger) o).add(BigInteger.valueOf(-1));
      else if (o instanceof Long) return new Long(((Long) o).longValue() - 1);
      else if (o instanceof Integer) return new Integer(((Integer) o).intValue() - 1);
      else if (o instanceof Byte) return new Byte((byte) (((Byte) o).byteValue() - 1));
      else if (o instanceof Short) return new Short((short) (((Short) o).shortValue() - 1));
      else
        throw new Error("Invalid type of argument for builtin DEC operation");
    }
    case GETNUMREADY:
      return p.getNumReady();
    case CONCAT:
    {
      Object o1 = env.get(0);
      Object o2 = env.get(1);
      // null prints as "[]", the same form an empty list takes, since MAKELIST returns null for
      // zero elements. For example, CONCAT of "x" and null gives "x[]".
      return ((o1 == null) ? "[]" : o1.toString()) +
	((o2 == null) ? "[]" : o2.toString());
    }
    case NEG:
    {
      Object o = env.get(0);
      // Unary minus promotes Short to int, so Short 5 yields Integer -5. Negating
      // Integer.MIN_VALUE gives Integer.MIN_VALUE back. Byte and Character are not accepted.
      if (o instanceof BigInteger) return ((BigInteger) o).negate();
      else if (o instanceof Long) return -((Long) o).longValue();
      else if (o instanceof Integer) return -((Integer) o).intValue();
      else if (o instanceof Short) return -((Short) o).shortValue();
      else if (o instanceof Double) return -((Double) o).doubleValue();
      else throw new Error("Invalid argument");
    }
    case CHAR: // Convert to a char
    {
      Object o = env.get(0);
      if (o instanceof BigInteger) return (char) ((BigInteger) o).intValue(); 
      else if (o instanceof Long) return (char) ((Long) o).longValue();
      else if (o instanceof Integer) return (char) ((Integer) o).intValue();
      else if (o instanceof Short) return (char) ((Short) o).shortValue();
      else if (o instanceof Byte) return (char) ((Byte) o).byteValue();
      else if (o instanceof Character) return o;
      else if (o instanceof Double) return (char) ((Double) o).shortValue();
      else throw new Error("Invalid argument");
    }
    case CANREADCHANNEL:
    {
      // Only the argument type is checked here; readiness itself is answered by the Channel.
      if (env.get(0) instanceof Channel)
        return ((Channel) env.get(0)).canRead();
      else
        throw new Error("Invalid channel value");
    }
    case CANWRITECHANNEL:
    {
      if (env.get(0) instanceof Channel)
        return ((Channel) env.get(0)).canWrite();
      else
        throw new Error("Invalid channel value");
    }
    case ISSTRING:
      return (env.get(0) instanceof String) ? true : false;
    case ISCHAR:
      return (env.get(0) instanceof Character) ? true : false;
    case ISBYTE:
      return (env.get(0) instanceof Byte) ? true : false;
    case ISSHORT:
      return (env.get(0) instanceof Short) ? true : false;
    case ISINTEGER:
      return (env.get(0) instanceof Integer) ? true : false;
    case ISLONG:
      return (env.get(0) instanceof Long) ? true : false;
    case ISBYTESIZE:
    case ISSHORTSIZE:
    case ISINTEGERSIZE:
    case ISLONGSIZE:
    {
      // An integer value of any width that fits in 8, 16, 32 or 64 bits; the four selectors are
      // consecutive.
      Object o = env.get(0);
      // Character, Double and Boolean are never counted as integers here and give false.
      if (!(o instanceof BigInteger || o instanceof Long || o instanceof Integer ||
            o instanceof Short || o instanceof Byte))
        return false;
      // bitLength excludes the sign bit, and the bound is 8 shifted by the selector's offset: 8,
      // 16, 32 or 64. For ISBYTESIZE, 127 has bitLength 7 and passes, 128 has bitLength 8 and
      // fails, and -128 has bitLength 7 and passes.
      return new BigInteger(o.toString()).bitLength() < (Byte.SIZE << (selectorIndex - ISBYTESIZE));
    }
    case ISDOUBLE:
      return (env.get(0) instanceof Double) ? true : false;
    case ISBIGINTEGER:
      return (env.get(0) instanceof BigInteger) ? true : false;
    case ISBOOLEAN:
      return (env.get(0) instanceof Boolean) ? true : false;
    case SAME: // Same object (identical)
      // No widening or equals is involved, so Integer 5 and Long 5 are never the same object.
      return (env.get(0) == env.get(1)) ? true : false;
    case CLOSECHANNEL:
      if (env.get(0) instanceof Channel)
      {
        ((Channel) env.get(0)).close();
        // The channel is closed and null is returned.
        return null;
      }
      else
        throw new Error("Invalid type of first argument for builtin CLOSECHANNEL operation");
    case ISCHANNELCLOSED:
      if (env.get(0) instanceof Channel)
        return ((Channel) env.get(0)).isClosed() ? true : false;
      else
        throw new Error("Invalid type of first argument for builtin ISCHANNELCLOSED operation");
    case CHANNELEOF:
      // The one shared Channel.EOF object is returned each time, so SAME can recognise it.
      return Channel.EOF;
    case RANDOM:
    {
      Object o = env.get(0);
      int i;
      if (o instanceof Integer)
        i = (Integer) o;
      else if (o instanceof BigInteger)
        i = ((BigInteger) o).intValue();
      else if (o instanceof Long)
        i = ((Long) o).intValue();
      else if (o instanceof Short)
        i = ((Short) o).intValue();
      else if (o instanceof Byte)
        i = ((Byte) o).intValue();
      else
        throw new Error("Invalid type of argument for builtin RANDOM operation");
      // The bound must be positive; zero or a negative value makes nextInt throw
      // IllegalArgumentException. A BigInteger or Long bound keeps only its low 32 bits.
      return rand.nextInt(i);
    }
    case GETCODE: // Get the code for the current process
    {
      return p.getCode();
    }
    case DIE: // Throw the Die exception
      // The operation never returns; the Die exception is thrown to the caller of execute.
      throw new Die(); 
    default:
      // This catches gaps in the numbering and MAXNUMOP itself.
      throw new Error("Builtin not found: " + selectorIndex);
    }
  }

  /**
   * Each selector handled by execute has a case here, and any other number gives "Unknown". A new
   * selector needs a case in both switches.
   */
  static public String getOpName(int selectorIndex)
  {
    switch (selectorIndex)
    {
    case ADD: return "ADD";
    case SUB: return "SUB";
    case MUL: return "MUL";
    case DIV: return "DIV";
    case EQ: return "EQ";
    case NE: return "NE";
    case LT: return "LT";
    case GT: return "GT";
    case LE: return "LE";
    case GE: return "GE";
    case MOD: return "MOD";
    case WRITE: return "WRITE";
    case WRITELN: return "WRITELN";
    case MAKEFIBERSTATE: return "MAKEFIBERSTATE";
    case MAKEFIBER: return "MAKEFIBER";
    case TRANSFER: return "TRANSFER";
    case ARRAYGET: return "ARRAYGET";
    case ARRAYPUT: return "ARRAYPUT";
    case MAKEHASHMAP: return "MAKEHASHMAP";
    case MAKEARRAY: return "MAKEARRAY";
    case ARRAYLENGTH: return "ARRAYLENGTH";
    case ISARRAY: return "ISARRAY";
    case ISHASHMAP: return "ISHASHMAP";
    case MAKEUNIQUE: return "MAKEUNIQUE";
    case CONS: return "CONS";
    case HEAD: return "HEAD";
    case TAIL: return "TAIL";
    case ISPAIR: return "ISPAIR";
    case SETHEAD: return "SETHEAD";
    case SETTAIL: return "SETTAIL";
    case MAKELIST: return "MAKELIST";
    case MAKECHANNEL: return "MAKECHANNEL";
    case FINDCLASS: return "FINDCLASS";
    case CLASSNAME: return "CLASSNAME";
    case FINDMETHOD: return "FINDMETHOD";
    case FINDFIELD: return "FINDFIELD";
    case GETFIELD: return "GETFIELD";
    case SETFIELD: return "SETFIELD";
    case INVOKEMETHOD: return "INVOKEMETHOD";
    case MAKEOBJECT: return "MAKEOBJECT";
    case FINDCONSTRUCTOR: return "FINDCONSTRUCTOR";
    case ISINSTANCEOF: return "ISINSTANCEOF";
    case ISARRAYCLASS: return "ISARRAYCLASS";
    case MAKEARRAYOFCLASS: return "MAKEARRAYOFCLASS";
    case CLASSOF: return "CLASSOF";
    case JAVA_ARRAYGET: return "JAVA_ARRAYGET";
    case JAVA_ARRAYSET: return "JAVA_ARRAYSET";
    case BYTE: return "BYTE";
    case SHORT: return "SHORT";
    case INT: return "INT";
    case LONG: return "LONG";
    case BIGINTEGER: return "BIGINTEGER";
    case DOUBLE: return "DOUBLE";
    case EXIT: return "EXIT";
    case GETCURRENT: return "GETCURRENT";
    case MAKEREADY: return "MAKEREADY";
    case GETTRACE: return "GETTRACE";
    case GETARGS: return "GETARGS";
    case INC: return "INC";
    case DEC: return "DEC";
    case GETNUMREADY: return "GETNUMREADY";
    case CONCAT: return "CONCAT";
    case NEG: return "NEG";
    case CHAR: return "CHAR";
    case CANREADCHANNEL: return "CANREADCHANNEL";
    case CANWRITECHANNEL: return "CANWRITECHANNEL";
    case ISSTRING: return "ISSTRING";
    case ISCHAR: return "ISCHAR";
    case ISBYTE: return "ISBYTE";
    case ISSHORT: return "ISSHORT";
    case ISINTEGER: return "ISINTEGER";
    case ISLONG: return "ISLONG";
    case ISBYTESIZE: return "ISBYTESIZE";
    case ISSHORTSIZE: return "ISSHORTSIZE";
    case ISINTEGERSIZE: return "ISINTEGERSIZE";
    case ISLONGSIZE: return "ISLONGSIZE";
    case ISDOUBLE: return "ISDOUBLE";
    case ISBIGINTEGER: return "ISBIGINTEGER";
    case ISBOOLEAN: return "ISBOOLEAN";
    case SAME: return "SAME";
    case CLOSECHANNEL: return "CLOSECHANNEL";
    case ISCHANNELCLOSED: return "ISCHANNELCLOSED";
    case CHANNELEOF: return "CHANNELEOF";
    case RANDOM: return "RANDOM";
    case GETCODE: return "GETCODE";
    case DIE: return "DIE";
    default:
      return "Unknown";
    }
  }
}
