/*
 * Deletes the database file for one persistence key and database ID. For key "key" and ID "db" the
 * name is "firestore.key.db". A missing file is not an error. StoreException is thrown only when
 * the file exists and deleteDatabase fails.
 */
package persistence

import android.content.Context
import store.StoreException

object PersistenceCleaner {
    fun clear(context: Context, databaseId: String, persistenceKey: String) {
        val name = "firestore.$persistenceKey.$databaseId"
        if (context.getDatabasePath(name).exists() && !context.deleteDatabase(name)) {
            throw StoreException("Failed to clear persistence of $name")
        }
    }
}
