package com.lansano.otpublishers.headless.Internal.Preferences

import android.content.SharedPreferences
import android.util.Log
import com.lansano.otpublishers.headless.Internal.Log.OTLogger

/**
 * Migrates one preference file into another as a side effect of construction: every entry of
 * [source] that [target] does not hold yet is copied into [target] with its own type. Entries the
 * target already holds are kept, so running the migration again never overwrites a profile's data.
 */
class PreferenceMigrator(source: SharedPreferences, target: SharedPreferences) {

    init {
        val editor = target.edit()
        var copied = 0
        for ((key, value) in source.all) {
            // Keys the target already holds are skipped whatever their type, so target values
            // always win.
            if (target.contains(key)) continue
            // Types outside SharedPreferences' own are skipped and not counted. String sets keep
            // only their String members.
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                else -> continue
            }
            copied++
        }
        // One apply() writes all copies at once. An empty source writes nothing.
        editor.apply()
        OTLogger.log("PreferenceMigrator", Log.DEBUG, "migrated $copied preference entries")
    }
}
