/*
 * Keeps the login token, the wg key pair and the device registration in an encrypted
 * SharedPreferences file, with one property per key. Each getter reads prefs afresh. Setters use
 * apply(), so a new value can be read at once while the disk write runs in the background.
 */
package com.dramelia.app.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class Session(context: Context) {

    private val prefs: SharedPreferences

    init {
        // MasterKey.Builder creates the key in the Android Keystore, or reuses it if it already
        // exists.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        prefs = EncryptedSharedPreferences.create(
            context,
            "labu_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }

    var wgPrivateKey: String?
        get() = prefs.getString("wg_private", null)
        set(v) { prefs.edit().putString("wg_private", v).apply() }

    var wgPublicKey: String?
        get() = prefs.getString("wg_public", null)
        set(v) { prefs.edit().putString("wg_public", v).apply() }

    var deviceRegistered: Boolean
        get() = prefs.getBoolean("device_registered", false)
        set(v) { prefs.edit().putBoolean("device_registered", v).apply() }

    /** ID del dispositivo; -1 si no hay ninguno guardado. */
    var deviceId: Int
        get() = prefs.getInt("device_id", -1)
        set(v) { prefs.edit().putInt("device_id", v).apply() }

    val bearer: String get() = "Bearer ${token ?: ""}"
    /**
     * An empty token counts as logged out, the same as null.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrEmpty()

    /**
     * Wipes every key, including the wg keys and the device fields.
     */
    fun clear() { prefs.edit().clear().apply() }
}
