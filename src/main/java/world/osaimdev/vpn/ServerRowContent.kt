/*
 * Draws one server row as a composable lambda over ColumnScope: invoke runs the private body
 * inside the caller's column scope. The body lays out flag, name and status, an availability dot
 * and an optional lock in one vertically centred Row. It reads the shared selection state to bold
 * the chosen server's name.
 */
package world.osaimdev.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import world.osaimdev.vpn.data.Server
import world.osaimdev.vpn.ui.Bad
import world.osaimdev.vpn.ui.flag
import world.osaimdev.vpn.ui.Good
import world.osaimdev.vpn.ui.Muted
import world.osaimdev.vpn.ui.Purple

/** The body of one server row in the servers list: flag, name, status line,
 * availability dot and, for locked servers, a lock icon. */
class ServerRowContent(
    private val server: Server,
    private val selected: State<Server?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // run makes columnScope the receiver, which the ColumnScope extension below needs in order
        // to be called.
        columnScope.run { ServerRowContentBody(server, selected) }
    }

    @Composable
    private fun ColumnScope.ServerRowContentBody(server: Server, selected: State<Server?>) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(flag(server.country_code), fontSize = 26.sp)
            Spacer(Modifier.width(12.dp))
            // The Row's weight gives this column all leftover width, which pushes the dot and the
            // lock to the row's end.
            Column(Modifier.weight(1f)) {
                // The selected server is matched by id rather than by instance, so an equal server
                // from a reloaded list still shows bold.
                Text(
                    server.name,
                    color = Color.White,
                    fontWeight = if (selected.value?.id == server.id) FontWeight.Bold else FontWeight.Normal,
                )
                // Branch order matters: a locked server shows the premium text even when it is
                // available, and the unavailable text appears only when neither flag is set.
                val status = when {
                    server.locked -> stringResource(R.string.premium_only)
                    // Integer math multiplies before dividing, so load 37 and capacity 50 give
                    // 3700 / 50 = 74, and coerceAtLeast turns a capacity of 0 into a divisor of 1.
                    server.available -> "${server.load * 100 / server.capacity.coerceAtLeast(1)}% load"
                    else -> stringResource(R.string.server_unavailable)
                }
                Text(status, color = Muted, fontSize = 12.sp)
            }
            // The dot follows only the available flag, so a locked server can still show green.
            Box(
                Modifier.size(10.dp).clip(CircleShape)
                    .background(if (server.available) Good else Bad)
            )
            // The lock has no content description and sits after the dot, spaced from it by
            // padding.
            if (server.locked) Icon(
                Icons.Default.Lock,
                null,
                modifier = Modifier.padding(start = 8.dp),
                tint = Purple,
            )
        }
    }
}
