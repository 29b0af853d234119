package l3

/** A name of the CPS trees; every symbol that `fresh` makes is a distinct one. */
final class Symbol private (name: String, id: Int) {
  override def toString: String = s"${name}_$id"
}

object Symbol {
  private var lastId = 0

  def fresh(name: String): Symbol = {
    lastId += 1
    new Symbol(name, lastId)
  }
}
