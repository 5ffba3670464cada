/*
 * Shows either a login form or a four-tab main screen inside one activity, switching as
 * vm.loggedIn changes. The Home tab reads the live session from VpnState and the account from
 * vm.me. Connecting first asks the system for VPN consent through vpnConsent, and then hands the
 * chosen server to VpnForegroundService. Disconnecting sends that service a stop command. The ads
 * and billing managers are created in onCreate before any content is set, because the composables
 * read them. notice is activity-level Compose state, so a message set outside composition (consent
 * result, ad reward) recomposes the Home tab.
 */
package world.osaimdev.vpn

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import world.osaimdev.vpn.ads.AdsManager
import world.osaimdev.vpn.billing.BillingManager
import world.osaimdev.vpn.data.ApiException
import world.osaimdev.vpn.data.Usage
import world.osaimdev.vpn.ui.Bad
import world.osaimdev.vpn.ui.Bg
import world.osaimdev.vpn.ui.Good
import world.osaimdev.vpn.ui.Muted
import world.osaimdev.vpn.ui.OsaimTheme
import world.osaimdev.vpn.ui.flag
import world.osaimdev.vpn.ui.fmtBytes
import world.osaimdev.vpn.ui.fmtDuration
import world.osaimdev.vpn.ui.fmtSpeed
import world.osaimdev.vpn.vpn.Phase
import world.osaimdev.vpn.vpn.VpnForegroundService
import world.osaimdev.vpn.vpn.VpnState

/**
 * Every screen is a private composable member, so each can read vm, ads, billing and notice
 * directly instead of taking them as parameters.
 */
class MainActivity : ComponentActivity() {

    /**
     * Not private: MainActivityTest reads vm.selected from outside.
     */
    val vm: MainViewModel by viewModels()
    /**
     * A getter, so OsaimApp.instance is read on each use rather than captured when the activity is
     * built.
     */
    private val app get() = OsaimApp.instance
    /**
     * lateinit: assigned in onCreate; touching it earlier throws.
     */
    private lateinit var ads: AdsManager
    private lateinit var billing: BillingManager

    /** A one-line message on the home tab: the VPN permission refused, or a reward's outcome. */
    private var notice by mutableStateOf<String?>(null)

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts. On RESULT_OK, connect() runs again, and this time
     * VpnService.prepare returns null, so the service starts; any other result only sets the
     * notice.
     */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) connect() else notice = getString(R.string.vpn_permission_denied)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The init callback is empty, so nothing here waits for ads to finish initialising.
        ads = AdsManager(app.api).also { it.init(this) {} }
        // The callback passed to BillingManager calls vm.refresh(), and start() is called
        // immediately after construction.
        billing = BillingManager(this, app.api) { vm.refresh() }.also { it.start() }
        // Refreshes at launch only when a login already exists; a fresh login goes through vm.auth
        // instead.
        if (vm.loggedIn.value) vm.refresh()
        setContent {
            OsaimTheme {
                // Collecting loggedIn here means a logout anywhere (for example, the Settings tab)
                // swaps straight back to Login.
                if (vm.loggedIn.collectAsState().value) Main() else Login()
            }
        }
    }

    /**
     * A null selection makes this a no-op. Otherwise, any old notice is cleared. A non-null Intent
     * from prepare means consent is still needed, and its outcome arrives in vpnConsent. A null
     * Intent means consent is already granted, and the service starts at once.
     */
    private fun connect() {
        val server = vm.selected.value ?: return
        notice = null
        VpnService.prepare(this)?.let { vpnConsent.launch(it) } ?: VpnForegroundService.start(this, server)
    }

    /**
     * runCatching swallows the failure when no activity handles the intent, for example a settings
     * screen the device lacks; the result is discarded.
     */
    private fun open(intent: Intent) = runCatching { startActivity(intent) }

    @Composable
    private fun Login() {
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        val busy by vm.busy.collectAsState()
        val error by vm.error.collectAsState()
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text(stringResource(R.string.app_name), fontSize = 28.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                email, { email = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.email)) },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.password)) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            // The value "no_internet" is treated as a key and shown as the localized string; any
            // other error text is shown exactly as received.
            error?.let { Text(if (it == "no_internet") stringResource(R.string.no_internet) else it, color = Bad) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The third argument selects login (false) or register (true). Both buttons are
                // disabled while busy, which blocks a second submit mid-request.
                Button({ vm.auth(email, password, false) }, enabled = !busy) { Text(stringResource(R.string.login)) }
                TextButton({ vm.auth(email, password, true) }, enabled = !busy) { Text(stringResource(R.string.register)) }
            }
        }
    }

    @Composable
    private fun Main() {
        // Index into tabs below (0 Home, 1 Servers, 2 Premium, 3 Settings); remember keeps it
        // across recompositions only.
        var tab by remember { mutableIntStateOf(0) }
        // Home has a null label: it gets no text under the icon, and the app name serves as its
        // icon description.
        val tabs = listOf<Pair<ImageVector, String?>>(
            Icons.Default.Home to null,
            Icons.AutoMirrored.Filled.List to stringResource(R.string.servers),
            Icons.Default.Star to stringResource(R.string.premium),
            Icons.Default.Settings to stringResource(R.string.settings),
        )
        Scaffold(containerColor = Bg, bottomBar = {
            NavigationBar {
                tabs.forEachIndexed { i, (icon, label) ->
                    NavigationBarItem(
                        tab == i, { tab = i }, { Icon(icon, label ?: stringResource(R.string.app_name)) },
                        label = label?.let { { Text(it) } },
                    )
                }
            }
        }) { padding ->
            Column(Modifier.padding(padding).padding(16.dp)) {
                when (tab) {
                    0 -> Home()
                    // Passed as the done callback, so picking a server returns to Home.
                    1 -> Servers { tab = 0 }
                    2 -> Premium()
                    else -> SettingsTab()
                }
            }
        }
    }

    @Composable
    private fun Home() {
        val ui by VpnState.ui.collectAsState()
        val me by vm.me.collectAsState()
        val server by vm.selected.collectAsState()
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                stringResource(
                    when (ui.phase) {
                        Phase.CONNECTED -> R.string.connected
                        // Both phases show the same text; a reconnect is distinguished only by
                        // ui.error.
                        Phase.CONNECTING, Phase.RECONNECTING -> R.string.connecting
                        Phase.DISCONNECTED -> R.string.disconnected
                    }
                ),
                fontSize = 24.sp, fontWeight = FontWeight.Bold, color = if (ui.phase == Phase.CONNECTED) Good else Muted,
            )
            ui.error?.let { Text(it, color = Bad) }
            server?.let { Text("${flag(it.country_code)}  ${it.name}", fontSize = 18.sp) }
            // Connect needs a selected server, but disconnect stays enabled in any
            // non-DISCONNECTED phase even if the selection is null.
            Button(
                { if (ui.phase == Phase.DISCONNECTED) connect() else VpnForegroundService.stop(this@MainActivity) },
                Modifier.fillMaxWidth(), enabled = server != null || ui.phase != Phase.DISCONNECTED,
            ) { Text(stringResource(if (ui.phase == Phase.DISCONNECTED) R.string.connect else R.string.disconnect)) }
            notice?.let { Text(it) }
            val startedAt = ui.startedAt
            if (ui.phase == Phase.CONNECTED && startedAt != null) {
                // A ticking clock for the session length. The LaunchedEffect is keyed on
                // startedAt, so a new session restarts it, and it is cancelled once this branch
                // leaves composition. For example, a startedAt 65,500 ms before now shows 65
                // seconds.
                var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
                LaunchedEffect(startedAt) { while (true) { now = System.currentTimeMillis(); delay(1000) } }
                Text("${stringResource(R.string.session)}: ${fmtDuration((now - startedAt) / 1000)}")
                Text("${stringResource(R.string.download)}: ${fmtSpeed(ui.downBps)} · ${fmtBytes(ui.rxTotal)}")
                Text("${stringResource(R.string.upload)}: ${fmtSpeed(ui.upBps)} · ${fmtBytes(ui.txTotal)}")
            }
            me?.let { me ->
                if (me.premium) {
                    Text("${stringResource(R.string.premium)} · ${stringResource(R.string.unlimited)}", color = Good)
                } else {
                    // While connected, the heartbeat's live remainingSeconds is preferred. When
                    // disconnected, or when it is null, the profile value is used. For example,
                    // connected with 60 left shows 00:01:00 regardless of me.
                    val left = (if (ui.phase == Phase.CONNECTED) ui.remainingSeconds else null) ?: me.remainingSeconds
                    left?.let { Text(stringResource(R.string.free_left, fmtDuration(it))) }
                    // Disabled once the daily limit is reached, for example 3 of 3.
                    Button(
                        { watchAd() }, Modifier.fillMaxWidth(), enabled = me.rewardsToday < me.maxRewardsPerDay,
                    ) { Text(stringResource(R.string.watch_ad, me.rewardMinutes, me.rewardsToday, me.maxRewardsPerDay)) }
                }
                UsageCard(stringResource(R.string.today), me.today)
                UsageCard(stringResource(R.string.this_month), me.month)
            }
        }
    }

    /**
     * Runs in lifecycleScope, so it is cancelled with the activity. A granted reward returns
     * seconds, shown as whole minutes (900 becomes 15); null means not confirmed yet. Failures
     * show the API's error text, or the no-internet string for any other exception. vm.refresh()
     * runs after every outcome.
     */
    private fun watchAd() {
        lifecycleScope.launch {
            notice = runCatching { ads.showRewarded(this@MainActivity) }.fold(
                { s -> if (s != null) getString(R.string.reward_granted, s / 60) else getString(R.string.reward_pending) },
                { (it as? ApiException)?.error ?: getString(R.string.no_internet) },
            )
            vm.refresh()
        }
    }

    @Composable
    private fun UsageCard(title: String, u: Usage) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text("${stringResource(R.string.download)}: ${fmtBytes(u.rx)}", color = Muted)
                Text("${stringResource(R.string.upload)}: ${fmtBytes(u.tx)}", color = Muted)
                Text("${stringResource(R.string.session)}: ${fmtDuration(u.seconds)}", color = Muted)
            }
        }
    }

    /**
     * The suppression covers the cast of the key builder to (Int) -> Any. selected and ui are kept
     * as State objects rather than delegated values and are passed on as they are.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    private fun Servers(done: () -> Unit) {
        val servers by vm.servers.collectAsState()
        val selected = vm.selected.collectAsState()
        val ui = VpnState.ui.collectAsState()
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                servers.size,
                key = ServersItemsKey({ it.id }, servers) as (Int) -> Any,
                contentType = ServersItemsContentType(ServersItemsNullContentType(), servers),
            ) { i ->
                Card(ServerSelectAction(this@MainActivity, servers[i], this@MainActivity, done, ui), Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) { ServerRowContent(servers[i], selected)(this) }
                }
            }
        }
    }

    @Composable
    private fun Premium() {
        val me by vm.me.collectAsState()
        val message by billing.message.collectAsState()
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.premium_title), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Shown only when the profile is loaded and premium; a null profile shows nothing.
            if (me?.premium == true) Text(stringResource(R.string.premium), color = Good)
            Card(Modifier.fillMaxWidth()) {
                // The price is passed on as a collected State, not its current value.
                Column(Modifier.padding(16.dp)) { PremiumPriceColumn(billing.price.collectAsState())(this) }
            }
            Button({ billing.launch(this@MainActivity) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.subscribe)) }
            message?.let { Text(it, color = Muted) }
            TextButton({
                // Opens the store's subscription page for BillingManager.PRODUCT_ID and this
                // package; open() swallows failure when nothing can handle it.
                open(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/account/subscriptions?sku=${BillingManager.PRODUCT_ID}&package=$packageName"
                )))
            }) { Text(stringResource(R.string.manage_sub)) }
        }
    }

    @Composable
    private fun SettingsTab() {
        // Seeded once from the stored setting. Each toggle writes both this state and
        // app.tokens.autoReconnect, which VpnForegroundService reads when a session fails.
        var auto by remember { mutableStateOf(app.tokens.autoReconnect) }
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.toggleable(auto) { auto = it; app.tokens.autoReconnect = it }, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.auto_reconnect), Modifier.weight(1f))
                // onCheckedChange is null, so the switch only displays the value and taps are
                // handled by the toggleable Row.
                Switch(auto, null)
            }
            // This row only opens the system VPN settings screen.
            Column(Modifier.fillMaxWidth().clickable { open(Intent(Settings.ACTION_VPN_SETTINGS)) }) {
                Text(stringResource(R.string.kill_switch))
                Text(stringResource(R.string.kill_switch_desc), color = Muted, fontSize = 12.sp)
            }
            TextButton({
                // Opens the per-app language screen; where the system has no such screen, open()
                // drops the failure.
                open(Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.fromParts("package", packageName, null)))
            }) { Text(stringResource(R.string.language)) }
            TextButton({ open(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-service.example/privacy"))) }) { Text(stringResource(R.string.privacy)) }
            TextButton({ open(Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-service.example/terms"))) }) { Text(stringResource(R.string.terms)) }
            // Clears notice first so the next login does not see a message left from this session.
            Button({ notice = null; vm.logout() }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.logout)) }
        }
    }
}
