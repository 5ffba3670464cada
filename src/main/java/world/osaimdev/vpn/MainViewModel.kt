/*
 * Keeps the main screen's state in state flows and fills them from coroutines that call the
 * app-wide API client. auth signs in and then starts refresh, which loads the profile and server
 * list and picks a selected server; logout clears the login state and profile.
 */
package world.osaimdev.vpn

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import world.osaimdev.vpn.data.ApiException
import world.osaimdev.vpn.data.Me
import world.osaimdev.vpn.data.Server

class MainViewModel : ViewModel() {

    private val app = OsaimApp.instance

    val loggedIn = MutableStateFlow(app.tokens.loggedIn)
    val me = MutableStateFlow<Me?>(null)
    val servers = MutableStateFlow<List<Server>>(emptyList())
    val selected = MutableStateFlow<Server?>(null)
    val error = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)

    fun auth(email: String, pw: String, register: Boolean): Job = viewModelScope.launch {
        // The old error is cleared first so a message from an earlier attempt is not shown during
        // this one.
        busy.value = true; error.value = null
        // Any failure becomes the ApiException's error text, or "no_internet" for any other
        // exception; busy is reset afterwards either way.
        runCatching { app.api.login(email, pw, register) }
            .onSuccess { loggedIn.value = true; refresh() }
            .onFailure { error.value = (it as? ApiException)?.error ?: "no_internet" }
        busy.value = false
    }

    fun refresh(): Job = viewModelScope.launch {
        // Only a 401 from the profile call marks the user logged out, and the server list is still
        // fetched after any profile failure.
        runCatching { me.value = app.api.me() }
            .onFailure { if ((it as? ApiException)?.code == 401) loggedIn.value = false }
        runCatching { app.api.servers() }.getOrNull()?.let { list ->
            servers.value = list
            // őrizzük a választást; ha nincs vagy eltűnt, az utoljára használtat (vagy az első elérhetőt) vesszük
            if (selected.value == null || list.none { it.id == selected.value?.id }) {
                // Example: if the last used server is now locked, it is skipped and the first
                // available unlocked server is taken instead; with none, selected becomes null.
                selected.value = list.firstOrNull { it.id == app.tokens.lastServerId && !it.locked }
                    ?: list.firstOrNull { it.available && !it.locked }
            }
        }
    }

    fun logout(): Job = viewModelScope.launch {
        // The login state and profile are cleared only after the API logout returns without
        // throwing.
        app.api.logout(); loggedIn.value = false; me.value = null
    }
}
