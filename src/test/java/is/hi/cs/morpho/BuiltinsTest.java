/*
 * Exercises Builtins.execute one selector at a time. run loads the arguments into a fresh
 * Environment and passes the shared process p, whose pc, record and ready queue some tests set
 * first and inspect afterwards. Each test pins down one family of builtins, including mixed-type
 * coercion, null handling and the Error thrown on refused operands. EXIT is checked in a child JVM
 * through main, since it ends the process.
 */
package is.hi.cs.morpho;

import static is.hi.cs.morpho.Builtins.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class BuiltinsTest
{
  final Object[] code = {"code"};
  /**
   * JUnit Jupiter makes a new instance for each test method by default, so p's state never carries
   * over between tests.
   */
  final Process p = new Process(code);

  // Puts the arguments in slots 0, 1, 2... as the machine does and runs the builtin
  Object run(int selector, Object... args) throws Throwable
  {
    Environment env = new Environment();
    for (int i = 0; i != args.length; i++)
      env.set(i, args[i]);
    return Builtins.execute(p, env, selector);
  }

  static BigInteger big(long n)
  {
    return BigInteger.valueOf(n);
  }

  @Test
  void arithmeticWidensIntegersToBigInteger() throws Throwable
  {
    // Integers of any width come back as BigInteger: short 2 plus int 3 gives 5.
    assertEquals(big(5), run(ADD, (short) 2, 3));
    assertEquals(big(-1), run(SUB, 2L, big(3)));
    assertEquals(big(6), run(MUL, 2, 3L));
    // DIV of -7 by 2 truncates to -3, while MOD gives 1, a non-negative remainder, as BigInteger
    // divide and mod do.
    assertEquals(big(-3), run(DIV, big(-7), 2));
    assertEquals(big(1), run(MOD, big(-7), 2));
  }

  @Test
  void arithmeticOnDoublesAndRefusedMixes() throws Throwable
  {
    assertEquals(2.5, run(ADD, 1.0, 1.5));
    assertEquals(-0.5, run(SUB, 1.0, 1.5));
    assertEquals(1.5, run(MUL, 1.0, 1.5));
    assertEquals(0.5, run(DIV, 1.0, 2.0));
    // On doubles MOD keeps the dividend's sign, like Java's %, so -7.0 gives -1.0.
    assertEquals(-1.0, run(MOD, -7.0, 2.0));
    // An integer mixed with a double is refused, not widened; the op name labels any failure.
    for (int op : new int[] {ADD, SUB, MUL, DIV, MOD})
      assertThrows(Error.class, () -> run(op, 1, 1.0), getOpName(op));
  }

  @Test
  void comparisons() throws Throwable
  {
    // EQ compares value across integer widths but not between an integer and a double; null equals
    // only null, and NE is EQ's negation in each case.
    assertEquals(true, run(EQ, 3, big(3)));
    assertEquals(false, run(EQ, 3.0, 3));
    assertEquals(true, run(EQ, null, null));
    assertEquals(false, run(EQ, null, 1));
    assertEquals(false, run(EQ, 1, null));
    assertEquals(true, run(NE, 3, 4L));
    assertEquals(false, run(NE, null, null));
    assertEquals(true, run(NE, null, 1));
    assertEquals(true, run(NE, 1, null));
    assertEquals(true, run(LT, 2, 3));
    assertEquals(false, run(GT, 2, 3));
    assertEquals(true, run(LE, 3, 3));
    assertEquals(false, run(GE, 2, 3));
    assertEquals(true, run(LT, "abc", "abd"));
    assertEquals(true, run(GE, "b", "a"));
    assertThrows(Error.class, () -> run(LT, new Object(), 1));
  }

  @Test
  void writeAndWriteln() throws Throwable
  {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try
    {
      // WRITE returns its argument, so calls can chain as in Example; WRITELN ignores its
      // argument, prints only a line separator and returns null.
      assertEquals("hi", run(WRITE, "hi"));
      assertNull(run(WRITELN, "ignored"));
    }
    finally
    {
      System.setOut(out);
    }
    assertEquals("hi" + System.lineSeparator(), bytes.toString());
  }

  @Test
  void fiberStatesAndFibers() throws Throwable
  {
    ActivationRecord ar = new ActivationRecord(null, new Environment(), code);
    p.setPC(7);
    p.setAR(ar);
    FiberState fs = (FiberState) run(MAKEFIBERSTATE);
    assertEquals(7, fs.pc);
    assertSame(ar, fs.ar);

    Closure c = new Closure();
    c.code = new Object[] {"body"};
    c.pc = 12;
    c.access = new Environment();
    // MAKEFIBER builds a fresh record from the closure's code and pc, with an environment whose
    // access link is the closure's, return pc -1 and a control link to itself, and leaves the
    // running pc alone.
    FiberState fiber = (FiberState) run(MAKEFIBER, c);
    assertEquals(12, fiber.pc);
    assertSame(c.code, fiber.ar.code);
    assertSame(c.access, fiber.ar.env.access);
    assertEquals(-1, fiber.ar.rp);
    assertSame(fiber.ar, fiber.ar.control);
    assertEquals(7, p.getPC());
  }

  @Test
  void transferSavesAndSwitches() throws Throwable
  {
    ActivationRecord from = new ActivationRecord(null, new Environment(), code);
    ActivationRecord to = new ActivationRecord(null, new Environment(), code);
    p.setPC(3);
    p.setAR(from);
    FiberState saved = new FiberState(p);
    saved.pc = 0;
    saved.ar = null;
    FiberState target = new FiberState(p);
    target.pc = 9;
    target.ar = to;
    // TRANSFER saves the running state into its first argument, installs the second, records the
    // old record as the transfer source and returns its third argument.
    assertEquals("v", run(TRANSFER, saved, target, "v"));
    assertEquals(3, saved.pc);
    assertSame(from, saved.ar);
    assertEquals(9, p.getPC());
    assertSame(to, p.getAR());
    assertSame(from, p.theLastTransferSourceActivationRecord);

    // A null first argument drops the continuation, a null second one keeps the fiber running
    p.setPC(4);
    // With no continuation it only jumps to saved, pc 3; the source is now to, the record running
    // before this call, and the missing third argument comes back as null.
    assertNull(run(TRANSFER, null, saved));
    assertEquals(3, p.getPC());
    assertSame(to, p.theLastTransferSourceActivationRecord);
    // With no target the state is still saved into target (pc 3, record from), and execution stays
    // where it was.
    run(TRANSFER, target, null);
    assertEquals(3, p.getPC());
    assertEquals(3, target.pc);
    assertSame(from, target.ar);
  }

  @Test
  void processCurrentReadyTraceAndCode() throws Throwable
  {
    ActivationRecord bottom = new ActivationRecord(null, new Environment(), code);
    bottom.rp = -1;
    bottom.control = bottom;
    ActivationRecord middle = new ActivationRecord(bottom, new Environment(), code);
    middle.rp = 5;
    ActivationRecord top = new ActivationRecord(middle, new Environment(), code);
    top.rp = 8;
    p.setPC(2);
    p.setAR(top);
    FiberState fs = (FiberState) run(GETCURRENT);
    assertEquals(2, fs.pc);
    assertSame(top, fs.ar);

    assertEquals(0, run(GETNUMREADY));
    // MAKEREADY returns the state it queues, and queuing the same state twice counts twice.
    assertSame(fs, run(MAKEREADY, fs));
    run(MAKEREADY, fs);
    assertEquals(2, run(GETNUMREADY));

    // The trace is the same whether bottom's control link is itself or null.
    assertEquals("[8,5,-1]", run(GETTRACE).toString());
    bottom.control = null;
    assertEquals("[8,5,-1]", run(GETTRACE).toString());
    assertSame(code, run(GETCODE));
  }

  @Test
  void arraysStringsAndHashMaps() throws Throwable
  {
    Object[] a = (Object[]) run(MAKEARRAY, big(3));
    assertEquals(3, run(ARRAYLENGTH, (Object) a));
    assertEquals("x", run(ARRAYPUT, a, (short) 1, "x"));
    assertEquals("x", run(ARRAYGET, a, 1));
    // 4294967297 is 2^32 + 1 and reaches element 1, so a long index is narrowed to int by keeping
    // its low 32 bits.
    assertEquals("x", run(ARRAYGET, a, 4294967297L));
    assertEquals('b', run(ARRAYGET, "abc", big(1)));
    assertEquals(true, run(ISARRAY, (Object) a));
    assertEquals(false, run(ISARRAY, "abc"));

    Object m = run(MAKEHASHMAP);
    assertEquals(true, run(ISHASHMAP, m));
    assertEquals(false, run(ISHASHMAP, (Object) a));
    // On a map ARRAYPUT returns the previous value, null for a new key, and putting null removes
    // the key.
    assertNull(run(ARRAYPUT, m, "k", 1));
    assertEquals(1, run(ARRAYGET, m, "k"));
    assertEquals(1, run(ARRAYPUT, m, "k", null));
    assertTrue(((Map) m).isEmpty());
    assertNull(run(ARRAYGET, m, "k"));

    assertThrows(Error.class, () -> run(ARRAYGET, a, "1"));
    assertThrows(Error.class, () -> run(ARRAYGET, "abc", 1.0));
    assertThrows(Error.class, () -> run(ARRAYPUT, a, 1.0, "x"));
    assertThrows(Error.class, () -> run(MAKEARRAY, "3"));
    assertThrows(Error.class, () -> run(ARRAYGET, null, 0));
    assertThrows(Error.class, () -> run(ARRAYPUT, "abc", 0, "x"));
  }

  @Test
  void lists() throws Throwable
  {
    Pair pair = (Pair) run(CONS, "a", null);
    assertEquals("a", run(HEAD, pair));
    assertNull(run(TAIL, pair));
    assertEquals(true, run(ISPAIR, pair));
    assertEquals(false, run(ISPAIR, (Object) null));
    // SETHEAD and SETTAIL change the cell in place and return it; the new tail's null head prints
    // as [].
    assertSame(pair, run(SETHEAD, pair, "b"));
    assertSame(pair, run(SETTAIL, pair, run(CONS, null, null)));
    assertEquals("[b,[]]", pair.toString());
    // MAKELIST's first argument counts the elements after it, in any integer type; a count of 0
    // gives null, the empty list.
    assertEquals("[a,b,c]", run(MAKELIST, 3, "a", "b", "c").toString());
    assertEquals("[a]", run(MAKELIST, 1L, "a").toString());
    assertNull(run(MAKELIST, 0));
  }

  @Test
  void uniqueAndSame() throws Throwable
  {
    Object u = run(MAKEUNIQUE);
    assertNotSame(u, run(MAKEUNIQUE));
    assertEquals(true, run(SAME, u, u));
    // SAME is reference identity, so two separately built equal BigIntegers differ under SAME but
    // match under EQ.
    assertEquals(false, run(SAME, new BigInteger("1000"), new BigInteger("1000")));
    assertEquals(true, run(EQ, new BigInteger("1000"), new BigInteger("1000")));
  }

  @Test
  void channels() throws Throwable
  {
    Object c = run(MAKECHANNEL);
    assertEquals(false, run(CANREADCHANNEL, c));
    assertEquals(true, run(CANWRITECHANNEL, c));
    assertEquals(false, run(ISCHANNELCLOSED, c));
    assertNull(run(CLOSECHANNEL, c));
    assertEquals(true, run(CANREADCHANNEL, c));
    assertEquals(false, run(CANWRITECHANNEL, c));
    assertEquals(true, run(ISCHANNELCLOSED, c));
    assertNotNull(run(CHANNELEOF));
    assertSame(run(CHANNELEOF), run(CHANNELEOF));
    for (int op : new int[] {CANREADCHANNEL, CANWRITECHANNEL, CLOSECHANNEL, ISCHANNELCLOSED})
      assertThrows(Error.class, () -> run(op, "not a channel"), getOpName(op));
  }

  @Test
  void javaReflection() throws Throwable
  {
    Object sbClass = run(FINDCLASS, "java.lang.StringBuilder");
    assertSame(StringBuilder.class, sbClass);
    assertSame(sbClass, run(FINDCLASS, sbClass));
    assertEquals("java.lang.String", run(CLASSNAME, "x"));
    assertNull(run(CLASSNAME, (Object) null));
    assertSame(String.class, run(CLASSOF, "x"));

    // Parameter types and call arguments go in as lists built by MAKELIST, and null stands for
    // none, as for length().
    Object ctor = run(FINDCONSTRUCTOR, sbClass, run(MAKELIST, 1, String.class));
    Object sb = run(MAKEOBJECT, ctor, run(MAKELIST, 1, "ab"));
    Object append = run(FINDMETHOD, sbClass, "append", run(MAKELIST, 1, String.class));
    // INVOKEMETHOD passes the Java result through: append gives back the builder and length an
    // Integer 3, not a BigInteger.
    assertSame(sb, run(INVOKEMETHOD, sb, append, run(MAKELIST, 1, "c")));
    Object length = run(FINDMETHOD, sbClass, "length", null);
    assertEquals(3, run(INVOKEMETHOD, sb, length, null));
    assertEquals("abc", sb.toString());

    Pair pair = new Pair("a", null);
    Object head = run(FINDFIELD, Pair.class, "head");
    assertEquals("a", run(GETFIELD, pair, head));
    assertEquals("b", run(SETFIELD, pair, head, "b"));
    assertEquals("b", pair.head);

    assertEquals(true, run(ISINSTANCEOF, CharSequence.class, sb));
    assertEquals(false, run(ISINSTANCEOF, String.class, sb));
    assertEquals(true, run(ISARRAYCLASS, int[].class));
    assertEquals(false, run(ISARRAYCLASS, sbClass));
    // Primitive Java arrays are made, read and written with any integer width as length or index;
    // reads give the boxed element.
    int[] ints = (int[]) run(MAKEARRAYOFCLASS, int.class, big(2));
    assertEquals(2, ints.length);
    assertEquals(5, run(JAVA_ARRAYSET, ints, 1L, 5));
    assertEquals(5, run(JAVA_ARRAYGET, ints, (byte) 1));
    assertThrows(Error.class, () -> run(MAKEARRAYOFCLASS, int.class, "2"));
    assertThrows(Error.class, () -> run(JAVA_ARRAYGET, ints, "1"));
    assertThrows(Error.class, () -> run(JAVA_ARRAYSET, ints, "1", 5));
  }

  @Test
  void conversions() throws Throwable
  {
    // Narrowing wraps like a Java cast: 300 becomes byte 44 (300 - 256) and 70000 becomes short
    // 4464 (70000 - 65536).
    assertEquals((byte) 44, run(BYTE, 300));
    assertEquals((byte) -56, run(BYTE, big(200)));
    assertEquals((short) 4464, run(SHORT, 70000L));
    // Doubles truncate toward zero: 3.9 gives 3, -3.9 gives -3 and 2.7 gives BigInteger 2.
    assertEquals((short) 3, run(SHORT, 3.9));
    assertEquals(1, run(INT, big(4294967297L)));
    assertEquals(-3, run(INT, -3.9));
    // 2^64 + 1 keeps its low 64 bits, giving 1; a char converts by its code.
    assertEquals(1L, run(LONG, big(2).pow(64).add(BigInteger.ONE)));
    assertEquals(65L, run(LONG, 'A'));
    assertEquals(big(5), run(BIGINTEGER, (byte) 5));
    assertEquals(big(2), run(BIGINTEGER, 2.7));
    assertEquals(3.0, run(DOUBLE, big(3)));
    assertEquals('A', run(CHAR, 65.7));
    assertEquals('A', run(CHAR, 65));
    // Every conversion refuses a string; BYTE also refuses a double and DOUBLE refuses a char.
    for (int op : new int[] {BYTE, SHORT, INT, LONG, BIGINTEGER, DOUBLE, CHAR})
      assertThrows(Error.class, () -> run(op, "1"), getOpName(op));
    assertThrows(Error.class, () -> run(BYTE, 1.0));
    assertThrows(Error.class, () -> run(DOUBLE, 'A'));
  }

  @Test
  void incDecNeg() throws Throwable
  {
    assertEquals(big(2), run(INC, big(1)));
    // INC and DEC keep the operand's type and wrap: byte 127 goes to -128, int max to int min and
    // short min to short max.
    assertEquals((byte) -128, run(INC, (byte) 127));
    assertEquals(Integer.MIN_VALUE, run(INC, Integer.MAX_VALUE));
    assertEquals(Short.MAX_VALUE, run(DEC, Short.MIN_VALUE));
    assertEquals(-1L, run(DEC, 0L));
    assertEquals(big(0), run(DEC, big(1)));
    assertEquals(-5, run(NEG, (short) 5));
    assertEquals(big(-2), run(NEG, big(2)));
    assertEquals(-1.5, run(NEG, 1.5));
    // NEG widens a short to int and refuses a byte; INC and DEC refuse doubles.
    assertThrows(Error.class, () -> run(NEG, (byte) 1));
    assertThrows(Error.class, () -> run(INC, 1.0));
    assertThrows(Error.class, () -> run(DEC, 1.0));
  }

  @Test
  void concatWritesNullAsEmptyList() throws Throwable
  {
    // CONCAT joins string forms, writing null as [] and a list in brackets.
    assertEquals("a[]", run(CONCAT, "a", null));
    assertEquals("[1,2] 3", run(CONCAT, run(MAKELIST, 2, 1, 2), " 3"));
  }

  @Test
  void typeTests() throws Throwable
  {
    Object[][] cases = {
      {ISSTRING, "s", 's'}, {ISCHAR, 's', "s"}, {ISBYTE, (byte) 1, 1}, {ISSHORT, (short) 1, 1},
      {ISINTEGER, 1, 1L}, {ISLONG, 1L, 1}, {ISDOUBLE, 1.0, 1}, {ISBIGINTEGER, big(1), 1},
      {ISBOOLEAN, false, "false"}};
    for (Object[] c : cases)
    {
      assertEquals(true, run((Integer) c[0], c[1]), getOpName((Integer) c[0]));
      assertEquals(false, run((Integer) c[0], c[2]), getOpName((Integer) c[0]));
    }
  }

  @Test
  void sizeTests() throws Throwable
  {
    BigInteger twoTo63 = big(2).pow(63);
    // The size tests ask whether an integer of any type fits the named range, bounds included; a
    // non-integer gives false, not Error.
    assertEquals(true, run(ISBYTESIZE, big(127)));
    assertEquals(true, run(ISBYTESIZE, (byte) -128));
    assertEquals(false, run(ISBYTESIZE, 128));
    assertEquals(false, run(ISBYTESIZE, "x"));
    assertEquals(true, run(ISSHORTSIZE, 32767L));
    assertEquals(false, run(ISSHORTSIZE, -32769));
    assertEquals(true, run(ISINTEGERSIZE, (short) 5));
    assertEquals(false, run(ISINTEGERSIZE, 2147483648L));
    assertEquals(true, run(ISLONGSIZE, twoTo63.negate()));
    assertEquals(false, run(ISLONGSIZE, twoTo63));
    assertEquals(false, run(ISLONGSIZE, 1.0));
  }

  @Test
  void getArgs() throws Throwable
  {
    try
    {
      Machine.args = null;
      assertNull(run(GETARGS));
      Machine.args = new String[] {"a", "b"};
      Object[] a = (Object[]) run(GETARGS);
      assertArrayEquals(new Object[] {"a", "b"}, a);
      // GETARGS hands out a copy: writing into it leaves Machine.args unchanged.
      run(ARRAYPUT, a, 0, big(1));
      assertEquals("a", Machine.args[0]);
    }
    finally
    {
      Machine.args = null;
    }
  }

  // Run by exitGivesItsStatus in a child JVM
  public static void main(String[] args) throws Throwable
  {
    new BuiltinsTest().run(EXIT, new BigInteger(args[0]));
  }

  @Test
  void exitGivesItsStatus() throws Throwable
  {
    java.lang.Process child = new ProcessBuilder(
      System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
      BuiltinsTest.class.getName(), "3").inheritIO().start();
    assertEquals(3, child.waitFor());
    assertThrows(Error.class, () -> run(EXIT, "3"));
  }

  @Test
  void randomStaysInRange() throws Throwable
  {
    Set<Object> seen = new HashSet<Object>();
    for (int i = 0; i != 100; i++)
    {
      // Draws must lie in [0, 3); over 100 draws, seeing only one value would mean the results do
      // not vary.
      int r = (Integer) run(RANDOM, big(3));
      assertTrue(r >= 0 && r < 3);
      seen.add(r);
    }
    assertTrue(seen.size() > 1);
    assertThrows(IllegalArgumentException.class, () -> run(RANDOM, 0));
    assertThrows(Error.class, () -> run(RANDOM, 1.0));
  }

  @Test
  void dieThrowsDie()
  {
    assertThrows(Die.class, () -> run(DIE));
  }

  @Test
  void unknownSelector()
  {
    Error e = assertThrows(Error.class, () -> run(36));
    assertEquals("Builtin not found: 36", e.getMessage());
  }

  @Test
  void getOpNameNamesEverySelector() throws Exception
  {
    // Each public int constant but MAXNUMOP must be a selector whose getOpName is the constant's
    // own name.
    for (Field f : Builtins.class.getFields())
      if (f.getType() == int.class && !f.getName().equals("MAXNUMOP"))
        assertEquals(f.getName(), getOpName(f.getInt(null)));
    assertEquals("Unknown", getOpName(36));
  }
}
