/*
 * An empty type with no state; tests check only that the same instance is passed along.
 */
package backpress

class BackPressedDispatcher
