package l3

import l3.SymbolicCPSTreeModule._

/** A caller's part: builds a CPS(L3) tree by hand and prints it before and after the phase. */
object Example {
  def main(args: Array[String]): Unit = {
    val List(five, f, k, n, kInt, kOther, sum, kDone, result) =
      List("five", "f", "k", "n", "kInt", "kOther", "sum", "kDone", "result").map(Symbol.fresh)
    // f(n) = if int?(n) then n + five else f(five); five is free in f
    val tree =
      LetL(five, IntLit(5),
        LetF(List(FunDef(f, k, List(n),
          LetK(kInt, Nil, LetP(sum, L3IntAdd, List(n, five), AppK(k, List(sum))),
            LetK(kOther, Nil, AppF(f, k, List(five)),
              If(L3IntP, List(n), kInt, kOther))))),
          LetK(kDone, List(result), Halt, AppF(f, kDone, List(five)))))
    println(tree)
    println(CPSDataRepresenter(tree))
  }
}
