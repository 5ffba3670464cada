/*
 * Builds the shared token store and API client when the process starts, creates the WireGuard Go
 * backend lazily, and registers the low-importance notification channel that CHANNEL names.
 */
package world.osaimdev.vpn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.wireguard.android.backend.GoBackend
import world.osaimdev.vpn.data.Api
import world.osaimdev.vpn.data.TokenStore

class OsaimApp : Application() {

    companion object {
        const val CHANNEL = "vpn_status"
        /**
         * Set in onCreate, so reading it before the application is created throws.
         */
        lateinit var instance: OsaimApp
            private set
    }

    lateinit var api: Api
    lateinit var tokens: TokenStore
    val backend by lazy { GoBackend(this) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        tokens = TokenStore(this)
        // Created after tokens because the client is built with the token store.
        api = Api(BuildConfig.API_URL, tokens)
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(
                    NotificationChannel(CHANNEL, getString(R.string.notif_channel),
                        NotificationManager.IMPORTANCE_LOW)
                )
        }
    }
}
