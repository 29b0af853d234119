/*
 * The three kinds of constant that an L3 program can write.
 */
package l3

/** Literals of L3. */
sealed trait L3Literal
case class IntLit(value: Int) extends L3Literal
case class BooleanLit(value: Boolean) extends L3Literal
case object UnitLit extends L3Literal
