/*
 * SharedPreferences kept in process memory only: the session store's fallback when the Android
 * Keystore cannot be used, so the app still works and nothing leaves the process unencrypted.
 */
package app.renvatia.net

import android.content.SharedPreferences

/** In-memory [SharedPreferences]; commit and apply both take effect at once. */
class MemoryPrefs : SharedPreferences {
    /**
     * Holds only non-null values, because commit removes a key rather than storing null for it.
     */
    private val values = HashMap<String, Any?>()
    private val listeners = LinkedHashSet<SharedPreferences.OnSharedPreferenceChangeListener>()

    /**
     * Returns a copy, so callers can iterate it while other threads commit.
     */
    @Synchronized override fun getAll(): Map<String, *> = HashMap(values)
    /**
     * A value of another type under this key makes the cast throw ClassCastException; the default
     * is used only when the key is absent.
     */
    @Synchronized override fun getString(key: String, defValue: String?) = values[key] as String? ?: defValue
    @Suppress("UNCHECKED_CAST")
    @Synchronized override fun getStringSet(key: String, defValues: Set<String>?) =
        values[key] as Set<String>? ?: defValues
    @Synchronized override fun getInt(key: String, defValue: Int) = values[key] as Int? ?: defValue
    @Synchronized override fun getLong(key: String, defValue: Long) = values[key] as Long? ?: defValue
    @Synchronized override fun getFloat(key: String, defValue: Float) = values[key] as Float? ?: defValue
    @Synchronized override fun getBoolean(key: String, defValue: Boolean) = values[key] as Boolean? ?: defValue
    @Synchronized override fun contains(key: String) = values.containsKey(key)

    /**
     * Every call starts an empty batch; nothing reaches the values until that editor's commit or
     * apply.
     */
    override fun edit(): SharedPreferences.Editor = Editor()

    @Synchronized override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener) { listeners += listener }
    @Synchronized override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener) { listeners -= listener }

    /** Collects changes; a null value (putString(k, null) or remove) deletes the key. */
    private inner class Editor : SharedPreferences.Editor {
        /**
         * Insertion order is kept, so listeners hear keys in edit order; a second put of one key
         * replaces the first.
         */
        private val changes = LinkedHashMap<String, Any?>()
        private var clear = false

        override fun putString(key: String, value: String?) = apply { changes[key] = value }
        /**
         * Copies the set, so later changes to the caller's set do not reach the stored one.
         */
        override fun putStringSet(key: String, values: Set<String>?) = apply { changes[key] = values?.toSet() }
        override fun putInt(key: String, value: Int) = apply { changes[key] = value }
        override fun putLong(key: String, value: Long) = apply { changes[key] = value }
        override fun putFloat(key: String, value: Float) = apply { changes[key] = value }
        override fun putBoolean(key: String, value: Boolean) = apply { changes[key] = value }
        override fun remove(key: String) = apply { changes[key] = null }
        override fun clear() = apply { clear = true }

        override fun commit(): Boolean {
            // The clear runs before the changes, so puts in the same batch survive it; for
            // example, clear then putInt("a", 1) leaves only "a". Listeners are copied under the
            // lock and called after it is released.
            val notify = synchronized(this@MemoryPrefs) {
                if (clear) values.clear()
                changes.forEach { (k, v) -> if (v == null) values.remove(k) else values[k] = v }
                listeners.toList()
            }
            // Only edited keys are reported, removed ones included; a clear alone reports nothing.
            changes.keys.forEach { k -> notify.forEach { it.onSharedPreferenceChanged(this@MemoryPrefs, k) } }
            return true
        }

        /**
         * Runs synchronously, like commit.
         */
        override fun apply() { commit() }
    }
}
