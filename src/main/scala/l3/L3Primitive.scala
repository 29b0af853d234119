/*
 * The primitives of L3, which act on tagged values: block, integer and character operations, type
 * tests and comparisons.
 */
package l3

/** Primitives of L3: value primitives bind a result, test primitives choose a continuation. */
sealed trait L3ValuePrimitive
sealed trait L3TestPrimitive

/**
 * Block allocation carries its tag as a plain Int in the primitive itself, not as an argument.
 */
case class L3BlockAlloc(tag: Int) extends L3ValuePrimitive
case object L3BlockTag extends L3ValuePrimitive
case object L3BlockLength extends L3ValuePrimitive
case object L3BlockGet extends L3ValuePrimitive
case object L3BlockSet extends L3ValuePrimitive

case object L3IntAdd extends L3ValuePrimitive
case object L3IntSub extends L3ValuePrimitive
case object L3IntMul extends L3ValuePrimitive
case object L3IntDiv extends L3ValuePrimitive
case object L3IntMod extends L3ValuePrimitive

case object L3CharRead extends L3ValuePrimitive
case object L3CharPrint extends L3ValuePrimitive

/**
 * Type tests take one argument and branch on what kind of value it is.
 */
case object L3FunctionP extends L3TestPrimitive
case object L3BlockP extends L3TestPrimitive
case object L3IntP extends L3TestPrimitive
case object L3BoolP extends L3TestPrimitive
case object L3UnitP extends L3TestPrimitive

/**
 * Comparisons take two arguments; only L3Eq and L3Ne lack the Int prefix.
 */
case object L3IntLt extends L3TestPrimitive
case object L3IntLe extends L3TestPrimitive
case object L3Eq extends L3TestPrimitive
case object L3Ne extends L3TestPrimitive
case object L3IntGe extends L3TestPrimitive
case object L3IntGt extends L3TestPrimitive
