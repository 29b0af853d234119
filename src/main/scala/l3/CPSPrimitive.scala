/*
 * The primitives of the low-level CPS language. Value primitives compute a result that LetP binds,
 * and test primitives choose between two continuations in an If. They act on raw machine words,
 * and the shifts and the bitwise and are what tagging is built from.
 */
package l3

/** Primitives of CPS(L3o), on raw machine values. */
sealed trait CPSValuePrimitive
sealed trait CPSTestPrimitive

case object CPSAdd extends CPSValuePrimitive
case object CPSSub extends CPSValuePrimitive
case object CPSMul extends CPSValuePrimitive
case object CPSDiv extends CPSValuePrimitive
case object CPSMod extends CPSValuePrimitive
case object CPSArithShiftL extends CPSValuePrimitive
case object CPSArithShiftR extends CPSValuePrimitive
case object CPSAnd extends CPSValuePrimitive

/**
 * The tag is a plain Int held in the primitive, not an argument.
 */
case class CPSBlockAlloc(tag: Int) extends CPSValuePrimitive
case object CPSBlockTag extends CPSValuePrimitive
case object CPSBlockSize extends CPSValuePrimitive
case object CPSBlockGet extends CPSValuePrimitive
case object CPSBlockSet extends CPSValuePrimitive

case object CPSCharRead extends CPSValuePrimitive
case object CPSCharPrint extends CPSValuePrimitive

case object CPSLt extends CPSTestPrimitive
case object CPSLe extends CPSTestPrimitive
case object CPSEq extends CPSTestPrimitive
case object CPSNe extends CPSTestPrimitive
case object CPSGe extends CPSTestPrimitive
case object CPSGt extends CPSTestPrimitive
