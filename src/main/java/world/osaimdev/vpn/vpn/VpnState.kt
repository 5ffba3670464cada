package world.osaimdev.vpn.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared VPN UI state: written inside the module through [_ui],
 * exposed read-only through [ui].
 */
object VpnState {
    /**
     * Seeded with a default VpnUi, so readers see DISCONNECTED before any update.
     */
    internal val _ui = MutableStateFlow(VpnUi())
    val ui: StateFlow<VpnUi> = _ui
}
