/*
 * Turns a one-based code into a zero-based ordinal, so 3 gives 2. 0 gives -1, with no check.
 */
package enums

object EnumOrdinals {
    fun ordinal(code: Int) = code - 1
}
