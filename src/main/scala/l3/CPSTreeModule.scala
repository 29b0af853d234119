/*
 * Defines each CPS tree shape once, over four abstract types, and each object below fixes those
 * types for one language. Trees bind names with LetL, LetP, LetK and LetF, and end in a jump
 * (AppK, AppF, If) or in Halt. `subst` rebuilds a whole tree, renaming binders as well as uses
 * through one map.
 */
package l3

/** The trees of the CPS languages, made concrete by each module below. */
trait CPSTreeModule {
  type Name
  type ValuePrimitive
  type TestPrimitive
  type Literal

  sealed trait Tree {
    /** This tree with every name that `s` holds replaced by its image. */
    def subst(s: Map[Name, Name]): Tree = {
      // Names that are absent from `s` stay as they are, so an empty map gives back an equal tree.
      def n(name: Name): Name = s.getOrElse(name, name)
      this match {
        case LetL(name, value, body) => LetL(n(name), value, body.subst(s))
        case LetP(name, prim, args, body) => LetP(n(name), prim, args.map(n), body.subst(s))
        case LetK(name, args, contBody, body) =>
          LetK(n(name), args.map(n), contBody.subst(s), body.subst(s))
        // Every name of a FunDef is renamed, its return continuation included, and each body is
        // walked in turn.
        case LetF(functions, body) =>
          LetF(functions.map { case FunDef(name, retK, args, funBody) =>
            FunDef(n(name), n(retK), args.map(n), funBody.subst(s))
          }, body.subst(s))
        case AppK(cont, args) => AppK(n(cont), args.map(n))
        case AppF(fun, retK, args) => AppF(n(fun), n(retK), args.map(n))
        case If(cond, args, thenK, elseK) => If(cond, args.map(n), n(thenK), n(elseK))
        case Halt => Halt
      }
    }
  }

  case class LetL(name: Name, value: Literal, body: Tree) extends Tree
  case class LetP(name: Name, prim: ValuePrimitive, args: List[Name], body: Tree) extends Tree
  case class LetK(name: Name, args: List[Name], contBody: Tree, body: Tree) extends Tree
  case class LetF(functions: List[FunDef], body: Tree) extends Tree
  case class AppK(cont: Name, args: List[Name]) extends Tree
  case class AppF(fun: Name, retK: Name, args: List[Name]) extends Tree
  case class If(cond: TestPrimitive, args: List[Name], thenK: Name, elseK: Name) extends Tree
  case object Halt extends Tree

  case class FunDef(name: Name, retK: Name, args: List[Name], body: Tree)
}

/** CPS(L3): the trees that CPSDataRepresenter is handed. */
object SymbolicCPSTreeModule extends CPSTreeModule {
  type Name = Symbol
  type ValuePrimitive = L3ValuePrimitive
  type TestPrimitive = L3TestPrimitive
  type Literal = L3Literal
}

/** CPS(L3o): the trees that CPSDataRepresenter returns, on tagged values. */
object SymbolicCPSTreeModuleLow extends CPSTreeModule {
  type Name = Symbol
  type ValuePrimitive = CPSValuePrimitive
  type TestPrimitive = CPSTestPrimitive
  /**
   * Literals are raw Int values that are already in their tagged form.
   */
  type Literal = Int
}
