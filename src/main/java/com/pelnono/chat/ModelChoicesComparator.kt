package com.pelnono.chat

/** Orders LOCAL after every other provider; the rest compare equal. */
class ModelChoicesComparator : Comparator<Provider> {
  /**
   * Stable sorts keep the original order among non-LOCAL providers.
   */
  override fun compare(a: Provider, b: Provider): Int =
    compareValues(if (a == Provider.LOCAL) 1 else 0, if (b == Provider.LOCAL) 1 else 0)
}
