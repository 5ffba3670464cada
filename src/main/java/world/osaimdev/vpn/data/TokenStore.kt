/*
 * Keeps login tokens and connection preferences in encrypted shared preferences. Each property
 * reads or writes one key directly, writes are queued with apply(), and clear() removes every key
 * at once.
 */
package world.osaimdev.vpn.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(ctx: Context) {
    /**
     * Key names are encrypted with AES256-SIV and values with AES256-GCM, under a master key built
     * from the context.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        ctx, "osaim_secure",
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var access: String?
        get() = prefs.getString("a", null)
        set(value) { prefs.edit().putString("a", value).apply() }

    var refresh: String?
        get() = prefs.getString("r", null)
        set(value) { prefs.edit().putString("r", value).apply() }

    var autoReconnect: Boolean
        get() = prefs.getBoolean("auto", true)
        set(value) { prefs.edit().putBoolean("auto", value).apply() }

    /**
     * Reads as -1 until a server id has been stored.
     */
    var lastServerId: Int
        get() = prefs.getInt("srv", -1)
        set(value) { prefs.edit().putInt("srv", value).apply() }

    fun clear() = prefs.edit().clear().apply()
    /**
     * Checks only the refresh token, so a stored access token alone does not count as logged in.
     */
    val loggedIn: Boolean get() = refresh != null
}
