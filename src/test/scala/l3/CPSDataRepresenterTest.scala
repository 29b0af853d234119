/*
 * Checks how CPSDataRepresenter turns CPS(L3) into CPS(L3o). Literals and integers gain a tag,
 * blocks and characters are untagged around machine primitives, type tests mask low bits, and
 * functions become closures. Most tests compare printed trees through `low`, so the expected text
 * does not depend on how many symbols were made earlier.
 */
package l3

import org.junit.Assert.assertEquals
import org.junit.Test
import l3.{SymbolicCPSTreeModule => H, SymbolicCPSTreeModuleLow => L}

class CPSDataRepresenterTest {
  private val List(f, g, x, y, z, n, k, kt, ke) =
    List("f", "g", "x", "y", "z", "n", "k", "kt", "ke").map(Symbol.fresh)

  /** The translated tree, its symbols numbered in the order in which they first appear. */
  private def low(tree: H.Tree): String = {
    // The first distinct numeric suffix becomes 0 and the next becomes 1, so a printed x_7 becomes
    // x0, and a symbol that appears twice keeps its number.
    val ids = collection.mutable.Map[String, Int]()
    "_(\\d+)".r.replaceAllIn(CPSDataRepresenter(tree).toString,
      m => ids.getOrElseUpdate(m.group(1), ids.size).toString)
  }
  /**
   * Binds the result to n and ends in Halt, so the expected strings end in n and Halt.
   */
  private def prim(p: L3ValuePrimitive, args: Symbol*): String = low(H.LetP(n, p, args.toList, H.Halt))
  private def test(p: L3TestPrimitive): String = low(H.If(p, List(x), kt, ke))

  /**
   * Integer 5 becomes 2*5+1 = 11.
   */
  @Test def literalsAreTagged(): Unit =
    assertEquals("LetL(x0,11,LetL(y1,14,LetL(z2,6,LetL(n3,2,Halt))))",
      low(H.LetL(x, IntLit(5), H.LetL(y, BooleanLit(true), H.LetL(z, BooleanLit(false),
        H.LetL(n, UnitLit, H.Halt))))))

  @Test def arithmeticKeepsIntegersTagged(): Unit = {
    // The sum of two tagged values counts the tag bit twice, so 1 is subtracted: 3 and 4 are 7 and
    // 9, and 7+9-1 = 15 = 2*7+1.
    assertEquals("LetP(t0,CPSAdd,List(x1, y2),LetL(t3,1,LetP(n4,CPSSub,List(t0, t3),Halt)))",
      prim(L3IntAdd, x, y))
    // Subtraction cancels both tag bits, so 1 is added back: 9-7+1 = 3, which is the tag of 1.
    assertEquals("LetP(t0,CPSSub,List(x1, y2),LetL(t3,1,LetP(n4,CPSAdd,List(t0, t3),Halt)))",
      prim(L3IntSub, x, y))
    // x-1 is x doubled and y>>1 is y untagged: 3*4 gives 6*4+1 = 25.
    assertEquals("LetL(t0,1,LetP(t1,CPSSub,List(x2, t0),LetP(t3,CPSArithShiftR,List(y4, t0)," +
      "LetP(t5,CPSMul,List(t1, t3),LetP(n6,CPSAdd,List(t5, t0),Halt)))))", prim(L3IntMul, x, y))
    // 9 and 5 untag to 4 and 2, which give 2, then tagged 5.
    for ((l3, cps) <- List(L3IntDiv -> "CPSDiv", L3IntMod -> "CPSMod"))
      assertEquals("LetL(t0,1,LetP(t1,CPSArithShiftR,List(x2, t0),LetP(t3,CPSArithShiftR,List(y4, t0)," +
        s"LetP(t5,$cps,List(t1, t3),LetP(t6,CPSArithShiftL,List(t5, t0),LetP(n7,CPSAdd,List(t6, t0),Halt))))))",
        prim(l3, x, y))
  }

  @Test def blocksUntagSizesAndIndices(): Unit = {
    assertEquals("LetL(t0,1,LetP(t1,CPSArithShiftR,List(x2, t0),LetP(n3,CPSBlockAlloc(3),List(t1),Halt)))",
      prim(L3BlockAlloc(3), x))
    for ((l3, cps) <- List(L3BlockTag -> "CPSBlockTag", L3BlockLength -> "CPSBlockSize"))
      assertEquals(s"LetP(t0,$cps,List(x1),LetL(t2,1,LetP(t3,CPSArithShiftL,List(t0, t2)," +
        "LetP(n4,CPSAdd,List(t3, t2),Halt))))", prim(l3, x))
    // Only the index is untagged; the block and the stored value pass through unchanged.
    assertEquals("LetL(t0,1,LetP(t1,CPSArithShiftR,List(y2, t0),LetP(n3,CPSBlockGet,List(x4, t1),Halt)))",
      prim(L3BlockGet, x, y))
    assertEquals("LetL(t0,1,LetP(t1,CPSArithShiftR,List(y2, t0),LetP(n3,CPSBlockSet,List(x4, t1, z5),Halt)))",
      prim(L3BlockSet, x, y, z))
  }

  @Test def charactersAreTaggedLikeIntegers(): Unit = {
    assertEquals("LetP(t0,CPSCharRead,List(),LetL(t1,1,LetP(t2,CPSArithShiftL,List(t0, t1)," +
      "LetP(n3,CPSAdd,List(t2, t1),Halt))))", prim(L3CharRead))
    assertEquals("LetL(t0,1,LetP(t1,CPSArithShiftR,List(x2, t0),LetP(n3,CPSCharPrint,List(t1),Halt)))",
      prim(L3CharPrint, x))
  }

  /**
   * FunctionP first tests for a block, then, in continuation k0, compares the tag with
   * BlockTag.Function.
   */
  @Test def typeTestsMaskTheLowBits(): Unit = {
    // Blocks end in 00, integers in 1, booleans in 110 and unit in 010, matching the literals
    // above.
    for ((p, mask, value) <- List((L3BlockP, 3, 0), (L3IntP, 1, 1), (L3BoolP, 7, 6), (L3UnitP, 7, 2)))
      assertEquals(s"LetL(t0,$mask,LetP(t1,CPSAnd,List(x2, t0),LetL(t3,$value,If(CPSEq,List(t1, t3),kt4,ke5))))",
        test(p))
    // the tag is read only once the low bits show a block
    assertEquals("LetK(k0,List(),LetL(t1,255,LetP(t2,CPSBlockTag,List(x3),If(CPSEq,List(t1, t2),kt4,ke5)))," +
      "LetL(t6,3,LetP(t7,CPSAnd,List(x3, t6),LetL(t8,0,If(CPSEq,List(t7, t8),k0,ke5)))))", test(L3FunctionP))
  }

  /**
   * Tagging as 2n+1 keeps order and equality, so both operands pass through still tagged.
   */
  @Test def comparisonsUseTaggedValues(): Unit =
    for ((l3, cps) <- List(L3IntLt -> CPSLt, L3IntLe -> CPSLe, L3Eq -> CPSEq, L3Ne -> CPSNe,
                           L3IntGe -> CPSGe, L3IntGt -> CPSGt))
      // Symbol keeps reference equality, so this holds only if the output reuses the given
      // symbols.
      assertEquals(L.If(cps, List(x, y), kt, ke), CPSDataRepresenter(H.If(l3, List(x, y), kt, ke)))

  /**
   * The closure has raw size 2 and tag 255: slot 0 holds f01 and slot 1 holds the free y. Each
   * call passes the closure as the env argument, which is how f reaches itself and y.
   */
  @Test def functionsAreClosed(): Unit =
    // f(x) = f(y), y free; then f(z)
    assertEquals("LetF(List(FunDef(f01,k2,List(env3, x4)," +
      "LetL(t5,1,LetP(t6,CPSBlockGet,List(env3, t5),LetL(t7,0,LetP(t8,CPSBlockGet,List(env3, t7)," +
      "AppF(t8,k2,List(env3, t6)))))))),LetL(t9,2,LetP(f0,CPSBlockAlloc(255),List(t9)," +
      "LetL(t10,0,LetP(t11,CPSBlockSet,List(f0, t10, f01),LetL(t12,1,LetP(t13,CPSBlockSet,List(f0, t12, y14)," +
      "LetL(t15,0,LetP(t16,CPSBlockGet,List(f0, t15),AppF(t16,kt17,List(f0, z18)))))))))))",
      low(H.LetF(List(H.FunDef(f, k, List(x), H.AppF(f, k, List(y)))), H.AppF(f, kt, List(z)))))

  /**
   * Both blocks exist before any slot is set, so each can hold the other in slot 1.
   */
  @Test def mutuallyRecursiveFunctionsSeeEachOther(): Unit =
    // f(x) = g(x) and g(y) = f(y): both closures exist before either is filled
    assertEquals("LetF(List(FunDef(f01,k2,List(env3, x4),LetL(t5,1,LetP(t6,CPSBlockGet,List(env3, t5)," +
      "LetL(t7,0,LetP(t8,CPSBlockGet,List(t6, t7),AppF(t8,k2,List(t6, x4))))))), FunDef(g910,k2,List(env11, y12)," +
      "LetL(t13,1,LetP(t14,CPSBlockGet,List(env11, t13),LetL(t15,0,LetP(t16,CPSBlockGet,List(t14, t15)," +
      "AppF(t16,k2,List(t14, y12)))))))),LetL(t17,2,LetP(f0,CPSBlockAlloc(255),List(t17)," +
      "LetL(t18,2,LetP(g9,CPSBlockAlloc(255),List(t18),LetL(t19,0,LetP(t20,CPSBlockSet,List(f0, t19, f01)," +
      "LetL(t21,1,LetP(t22,CPSBlockSet,List(f0, t21, g9),LetL(t23,0,LetP(t24,CPSBlockSet,List(g9, t23, g910)," +
      "LetL(t25,1,LetP(t26,CPSBlockSet,List(g9, t25, f0),Halt)))))))))))))",
      low(H.LetF(List(H.FunDef(f, k, List(x), H.AppF(g, k, List(x))),
        H.FunDef(g, k, List(y), H.AppF(f, k, List(y)))), H.Halt)))

  /**
   * The closure of g takes z from slot 1 of f's env.
   */
  @Test def nestedFunctionsTakeTheirFreeVariablesFromTheEnclosingOne(): Unit =
    // f(x) = { g(y) = z; g(x) }: z is free in f too
    assertEquals("LetF(List(FunDef(f01,k2,List(env3, x4),LetL(t5,1,LetP(t6,CPSBlockGet,List(env3, t5)," +
      "LetF(List(FunDef(g78,kt9,List(env10, y11),LetL(t12,1,LetP(t13,CPSBlockGet,List(env10, t12)," +
      "AppK(kt9,List(t13)))))),LetL(t14,2,LetP(g7,CPSBlockAlloc(255),List(t14),LetL(t15,0," +
      "LetP(t16,CPSBlockSet,List(g7, t15, g78),LetL(t17,1,LetP(t18,CPSBlockSet,List(g7, t17, t6),LetL(t19,0," +
      "LetP(t20,CPSBlockGet,List(g7, t19),AppF(t20,k2,List(g7, x4))))))))))))))),LetL(t21,2," +
      "LetP(f0,CPSBlockAlloc(255),List(t21),LetL(t22,0,LetP(t23,CPSBlockSet,List(f0, t22, f01),LetL(t24,1," +
      "LetP(t25,CPSBlockSet,List(f0, t24, z26),Halt)))))))",
      low(H.LetF(List(H.FunDef(f, k, List(x), H.LetF(List(H.FunDef(g, kt, List(y), H.AppK(kt, List(z)))),
        H.AppF(g, k, List(x))))), H.Halt)))

  /**
   * Only the literal 1 changes, to 3.
   */
  @Test def continuationsAndHaltAreCarriedOver(): Unit =
    assertEquals(L.LetK(k, List(x), L.LetL(y, 3, L.AppK(kt, List(y))), L.LetK(ke, Nil, L.Halt, L.AppK(k, List(z)))),
      CPSDataRepresenter(H.LetK(k, List(x), H.LetL(y, IntLit(1), H.AppK(kt, List(y))),
        H.LetK(ke, Nil, H.Halt, H.AppK(k, List(z))))))
}
