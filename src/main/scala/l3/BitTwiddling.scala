package l3

object BitTwiddling {
  /** The number whose bits are given most significant first: List(1, 1, 0) is 6. */
  def bitsToIntMSBF(bits: List[Int]): Int =
    bits.foldLeft(0)((n, bit) => n << 1 | bit)
}
