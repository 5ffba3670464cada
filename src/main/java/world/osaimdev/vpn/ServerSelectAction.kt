package world.osaimdev.vpn

import android.content.Context
import androidx.compose.runtime.State
import world.osaimdev.vpn.data.Server
import world.osaimdev.vpn.vpn.Phase
import world.osaimdev.vpn.vpn.VpnForegroundService
import world.osaimdev.vpn.vpn.VpnUi

/** Server tap handler: select the server, stop the running tunnel if connected,
 * then call [done]. */
class ServerSelectAction(
    private val activity: MainActivity,
    private val server: Server,
    private val context: Context,
    private val done: () -> Unit,
    private val uiState: State<VpnUi>,
) : () -> Unit {
    override fun invoke() {
        // The selection is set first and done() runs whether or not the tunnel was stopped.
        activity.vm.selected.value = server
        // In any other phase the tunnel is left as it is.
        if (uiState.value.phase == Phase.CONNECTED) {
            VpnForegroundService.stop(context)
        }
        done()
    }
}
