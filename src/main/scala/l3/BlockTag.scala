package l3

/** Tags of the blocks that the compiler itself allocates. */
object BlockTag extends Enumeration {
  val Function = Value(255)
}
