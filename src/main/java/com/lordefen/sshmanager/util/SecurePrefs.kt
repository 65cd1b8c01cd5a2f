/*
 * Gives shared access to one EncryptedSharedPreferences file from AndroidX Security. Entry names
 * are encrypted with AES256_SIV, whose deterministic output keeps lookups by name working, and
 * values with AES256_GCM. The KEY_ constants name every entry the app reads or writes, so readers
 * and writers must use the same constant.
 */
package com.lordefen.sshmanager.util

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SecurePrefs {

    /**
     * Renaming this file would leave values stored earlier unreadable by name.
     */
    private const val FILE_NAME = "ssh_manager_secure_prefs"

    // Keys
    const val KEY_HOST              = "ssh_host"
    const val KEY_PORT              = "ssh_port"
    const val KEY_USERNAME          = "ssh_username"
    /**
     * Passwords and API keys are kept only in this encrypted file.
     */
    const val KEY_PASSWORD          = "ssh_password"
    const val KEY_KEY_PATH          = "ssh_key_path"
    const val KEY_USE_KEY_AUTH      = "ssh_use_key_auth"
    const val KEY_API_KEY           = "anthropic_api_key"
    const val KEY_OPENAI_KEY        = "openai_api_key"
    const val KEY_AUTO_RESPOND      = "auto_respond"
    const val KEY_VOICE_ENABLED     = "voice_enabled"
    const val KEY_WHISPER_LANG      = "whisper_language"
    const val KEY_IDLE_NOTIFY       = "idle_notify"
    const val KEY_AUTO_RECONNECT    = "auto_reconnect"
    const val KEY_IDLE_TIMEOUT      = "idle_timeout"
    const val KEY_WATCHER_PORT      = "watcher_port"

    /**
     * Every call builds a new master key handle and opens the file again, with no caching. Callers
     * such as NotificationHelper pay that cost on each use.
     */
    fun get(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
