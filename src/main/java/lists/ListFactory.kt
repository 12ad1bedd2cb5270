/*
 * asList gives a fixed-size view backed by the array. Writes show in both, and add or remove
 * throw.
 */
package lists

object ListFactory {
    fun fromArray(array: Array<Any?>): List<Any?> = array.asList()
}
