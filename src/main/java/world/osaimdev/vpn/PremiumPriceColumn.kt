/*
 * Renders the price block of the Premium card as a composable lambda over ColumnScope: invoke puts
 * the caller's column scope in place and draws the private PriceColumn there. PriceColumn reads
 * the PriceInfo state on each composition. When a price is present it shows a bold headline, and
 * two muted resource strings always follow.
 */
package world.osaimdev.vpn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import world.osaimdev.vpn.billing.PriceInfo
import world.osaimdev.vpn.ui.Muted

/** Price block inside the Premium tab's card. */
class PremiumPriceColumn(private val priceState: State<PriceInfo?>) :
    @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        columnScope.run { PriceColumn(priceState) }
    }

    @Composable
    private fun ColumnScope.PriceColumn(priceState: State<PriceInfo?>) {
        // Reading value during composition makes this block recompose when the price arrives, and
        // the headline is skipped while it is null.
        val p = priceState.value
        // For example, intro 1.99 and recurring 4.99 read "1.99 → 4.99 / month".
        if (p != null) {
            // Without an intro offer the recurring price stands on both sides.
            Text(
                "${p.introPrice ?: p.recurringPrice} → ${p.recurringPrice} / month",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // These texts do not depend on the price state, so they show before any price loads.
        Text(stringResource(R.string.premium_price), color = Muted)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.premium_cancel), color = Muted, fontSize = 12.sp)
    }
}
