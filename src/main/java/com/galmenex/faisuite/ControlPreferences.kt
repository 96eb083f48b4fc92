/*
 * Keeps the Controls screen's favorite and hidden control ids and the folder-mode flag in their
 * own SharedPreferences file, apart from the pairing file, so ConnectionStore.clear leaves them in
 * place.
 */
package com.galmenex.faisuite

import android.content.Context

/**
 * The Controls screen's favorites, hidden controls and folder mode, kept per product profile.
 */
class ControlPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("${ProductProfile.storageNamespace}_controls", Context.MODE_PRIVATE)

    /**
     * The getter returns a copy, so a change is saved only by assigning a whole new set.
     */
    var favorites: Set<String>
        get() = preferences.getStringSet("favorites", emptySet()).orEmpty().toSet()
        set(value) = preferences.edit().putStringSet("favorites", value).apply()

    var hidden: Set<String>
        get() = preferences.getStringSet("hidden", emptySet()).orEmpty().toSet()
        set(value) = preferences.edit().putStringSet("hidden", value).apply()

    fun favorites(): Set<String> = favorites

    fun hidden(): Set<String> = hidden

    fun folderMode(): Boolean = preferences.getBoolean("folderMode", false)

    fun setFolderMode(enabled: Boolean) {
        preferences.edit().putBoolean("folderMode", enabled).apply()
    }
}
