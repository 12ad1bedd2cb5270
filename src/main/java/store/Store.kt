/*
 * Types for a store event stream. The handler holds the sink, and the callback holds its handler.
 */
package store

class StoreStreamHandler {
    @JvmField var sink: Any? = null
}

class StoreCallback(@JvmField val owner: StoreStreamHandler)

class StoreEvent

class StoreException(message: String) : Exception(message)
