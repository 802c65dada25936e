/*
 * Shows the storage plans and carries a UPI purchase from a tap through to a result dialog. A plan
 * card's button opens the app sheet, and picking an app calls pay. pay stores a fresh transaction
 * reference and the plan id in saveable state, then launches a UPI view intent. The activity
 * result is parsed and passed to record. When an app returns OK with no response, a yes/no dialog
 * asks the user before record runs. record saves the payment through the view model in a
 * coroutine, maps the result to an outcome dialog, and always clears the in-flight ids.
 */
package com.melmelor.cloudstorage.storageapp.ui.plans

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.melmelor.cloudstorage.storageapp.data.Plan
import com.melmelor.cloudstorage.storageapp.data.Upi
import com.melmelor.cloudstorage.storageapp.data.UpiApp
import com.melmelor.cloudstorage.storageapp.data.UpiResult
import com.melmelor.cloudstorage.storageapp.ui.files.CloudViewModel
import com.melmelor.cloudstorage.storageapp.ui.files.formatBytes
import com.melmelor.cloudstorage.storageapp.ui.files.formatDate
import com.melmelor.cloudstorage.storageapp.ui.theme.brandGradient
import kotlinx.coroutines.launch

/** How a payment attempt ended. */
private sealed interface PayOutcome {
    /**
     * until is the expiry in epoch millis; when it is null the success dialog leaves out the
     * "until" date.
     */
    data class Active(val plan: Plan, val until: Long?) : PayOutcome
    data object Pending : PayOutcome
    data object Failed : PayOutcome
}

/**
 * The plans screen. Buying a plan is a direct UPI intent: the user pays
 * with a UPI app and the result is recorded through the view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlansScreen(
    vm: CloudViewModel,
    onBack: () -> Unit,
    snackbarHost: @Composable () -> Unit = {},
) {
    // Used only to list the installed UPI apps when the app sheet opens.
    val context = LocalContext.current
    // Scope for record's coroutine, so saving a payment does not block composition.
    val scope = rememberCoroutineScope()

    // The in-flight payment. Survives rotation; cleared once we've recorded an outcome.
    var payingPlanId by rememberSaveable { mutableStateOf<String?>(null) }
    // pay sets both values before launching the intent. record returns early when the reference is
    // null, so a result that arrives with no payment in flight records nothing.
    var payingTxnRef by rememberSaveable { mutableStateOf<String?>(null) }

    // Which plan the UPI app sheet is open for.
    var pickerPlan by remember { mutableStateOf<Plan?>(null) }
    // An ambiguous return: the app gave no response code, so ask the user.
    var askedIfPaid by remember { mutableStateOf(false) }
    // Unlike the two payment ids, askedIfPaid and outcome use plain remember, so a configuration
    // change resets them.
    var outcome by remember { mutableStateOf<PayOutcome?>(null) }

    /** Records the result and decides what to tell the user. */
    fun record(result: UpiResult, userSaysPaid: Boolean = false) {
        // The plan and reference are read before the coroutine starts. Clearing them in finally
        // therefore cannot change what gets recorded.
        val plan = Plan.byId(payingPlanId)
        // With no stored reference, nothing is recorded and no outcome dialog appears.
        val ref = payingTxnRef ?: return
        scope.launch {
            try {
                vm.recordPayment(plan, ref, result, userSaysPaid)
                outcome = when {
                    // expiresAtMillis is read only after recordPayment returns, so the dialog
                    // shows the plan's state from after the save.
                    result is UpiResult.Success -> PayOutcome.Active(plan, vm.activePlan.expiresAtMillis)
                    // Trace: Submitted gives Pending whatever the user said. NoResponse with
                    // userSaysPaid true gives Pending. NoResponse with false, or any other result
                    // that is not Success, gives Failed.
                    result is UpiResult.Submitted || userSaysPaid -> PayOutcome.Pending
                    else -> PayOutcome.Failed
                }
            } catch (e: Exception) {
                // On failure outcome stays null, so no result dialog opens; the message goes
                // through the view model instead.
                vm.say("Couldn't save your payment: ${e.localizedMessage}", e)
            } finally {
                // The ids are cleared on both success and failure, so the next pay starts with a
                // fresh pair.
                payingPlanId = null
                payingTxnRef = null
            }
        }
    }

    // Receives what the UPI app returns. Its callback decides whether to ask the user or record
    // straight away.
    val upiLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val raw = res.data?.getStringExtra("response")
                ?: res.data?.getStringExtra("Status")
                    ?.let { "Status=$it" }
            // raw comes from the "response" extra if present. Otherwise the "Status" extra is
            // rewritten as "Status=<value>". It is null when neither extra exists or the result
            // carries no data Intent.
            val result = Upi.parse(raw)
            // Only an OK return with no response opens the question dialog. A cancelled return
            // with no response goes to record and, with userSaysPaid false, ends as Failed.
            if (result == UpiResult.NoResponse && res.resultCode == Activity.RESULT_OK) {
                // Some apps give no response at all — ask rather than guess.
                askedIfPaid = true
            } else {
                record(result)
            }
        }

    /** Opens the UPI app for [app] (or the system chooser when null). */
    fun pay(plan: Plan, app: UpiApp?) {
        // Each attempt gets its own reference, so repeated taps or renewals never share one.
        val txnRef = Upi.newTxnRef()
        payingPlanId = plan.id
        payingTxnRef = txnRef

        // The payment note is built from the plan title; the amount comes from priceRupees.
        val uri = Upi.payUri(
            amountRupees = plan.priceRupees,
            txnRef = txnRef,
            note = "AppSky CloudStorage ${plan.title} plan",
        )
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Send the intent straight to the picked app.
            app?.packageName?.let { setPackage(it) }
        }

        try {
            // The package is set only when an app was picked. A null app sends an unpackaged
            // intent through a chooser titled "Pay with".
            val launchIntent = if (app != null) intent else Intent.createChooser(intent, "Pay with")
            upiLauncher.launch(launchIntent)
        } catch (e: ActivityNotFoundException) {
            // launch throws this when no installed activity resolves the intent. The user gets a
            // message and no outcome dialog appears.
            vm.say("No UPI app can handle this payment")
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        snackbarHost = snackbarHost,
    ) { padding ->
        LazyColumn(
            contentPadding = PaddingValues(
                start = 20.dp, end = 20.dp,
                top = padding.calculateTopPadding() + 4.dp,
                bottom = padding.calculateBottomPadding() + 32.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The current-plan summary is always the first row, above the plans for sale.
            item { CurrentPlanCard(vm) }

            // Rows are keyed by plan id. A plan counts as current when it equals
            // vm.activePlan.plan, which switches its card to the renew button.
            items(Plan.forSale, key = { it.id }) { plan ->
                PlanCard(
                    plan = plan,
                    current = vm.activePlan.plan == plan,
                    onPay = { pickerPlan = plan },
                )
            }

            // A closing note under the plan cards about paying with UPI.
            item {
                Text(
                    "Pay with any UPI app — GPay, PhonePe, Paytm, BHIM, or your " +
                        "bank's app. Your plan turns on the moment the payment is confirmed.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }

    // The sheet is shown while pickerPlan is non-null. Picking an app and dismissing both clear
    // it, and picking clears it before pay runs. The installed-app list is remembered inside this
    // branch, so it is built again each time the sheet reappears.
    pickerPlan?.let { plan ->
        // Resolved once per sheet, not inside the click.
        val apps = remember { Upi.installedApps(context) }
        UpiAppSheet(
            plan = plan,
            apps = apps,
            onPick = { app ->
                pickerPlan = null
                pay(plan, app)
            },
            onDismiss = { pickerPlan = null },
        )
    }

    // The UPI app finished but gave us nothing to confirm with — ask.
    if (askedIfPaid) {
        // onDismissRequest does nothing, so neither back nor an outside tap closes this dialog.
        // Only the two buttons do, and each clears askedIfPaid before recording.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Did the payment go through?") },
            text = {
                Text(
                    "The app didn't send back a confirmation. Check your UPI app's " +
                        "history — if the money left your account, tap \"Yes, it was paid\".",
                )
            },
            confirmButton = {
                Button(onClick = {
                    askedIfPaid = false
                    record(UpiResult.NoResponse, userSaysPaid = true)
                }) { Text("Yes, it was paid") }
            },
            dismissButton = {
                TextButton(onClick = {
                    askedIfPaid = false
                    record(UpiResult.NoResponse, userSaysPaid = false)
                }) { Text("No, it wasn't") }
            },
        )
    }

    // Each outcome maps to an icon, a tint, a title and body text. These are destructured from a
    // Quad and fed into a single dialog.
    outcome?.let { out ->
        val (icon, tint, title, text) = when (out) {
            is PayOutcome.Active -> Quad(
                Icons.Filled.CheckCircle,
                Color(0xFF10B981),
                "You're on ${out.plan.title}!",
                "${formatBytes(out.plan.quotaBytes)} of storage" +
                    (out.until?.let { " until ${formatDate(it)}" } ?: "") + ".",
            )
            // Reached for a Submitted result, or when the user said they paid but the app sent no
            // response.
            PayOutcome.Pending -> Quad(
                Icons.Filled.HourglassTop,
                Color(0xFFF59E0B),
                "Payment pending",
                "We'll activate your plan as soon as the payment is confirmed.",
            )
            // Uses the theme's error colour, while the other two cases use fixed colours.
            PayOutcome.Failed -> Quad(
                Icons.Filled.Error,
                MaterialTheme.colorScheme.error,
                "Payment not completed",
                "No money was taken, or the payment was cancelled. You can try again.",
            )
        }
        // Tapping Done or dismissing the dialog clears outcome, which removes the dialog.
        AlertDialog(
            onDismissRequest = { outcome = null },
            icon = { Icon(icon, null, Modifier.size(40.dp), tint = tint) },
            title = { Text(title) },
            text = { Text(text) },
            confirmButton = { Button(onClick = { outcome = null }) { Text("Done") } },
        )
    }
}

@Composable
private fun CurrentPlanCard(vm: CloudViewModel) {
    // Reads the view model on each recomposition, so a recorded payment shows here once activePlan
    // changes.
    val sub = vm.activePlan
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(brandGradient),
    ) {
        Column(Modifier.padding(20.dp)) {
            Text(
                "Current plan",
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                sub.plan.title,
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium,
            )
            // Example: used 1.2 GB of a 50 GB quota with an expiry gives "… of … used · until
            // <date>". With no expiry, the text after the dot is left out.
            Text(
                "${formatBytes(vm.usedBytes)} of ${formatBytes(vm.quotaBytes)} used" +
                    (sub.expiresAtMillis?.let { " · until ${formatDate(it)}" } ?: ""),
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            // The same byte counts drive the bar beneath the text.
            UsageBar(vm)
        }
    }
}

/** How much of the plan's quota is used, as a white bar on the brand gradient. */
@Composable
internal fun UsageBar(vm: CloudViewModel) {
    // Example: 250 of 1,000 bytes gives 0.25. Usage over the quota is capped at 1, so the bar
    // fills fully rather than overflowing.
    val frac = (vm.usedBytes.toFloat() / vm.quotaBytes).coerceIn(0f, 1f)
    Box(
        Modifier.fillMaxWidth().height(8.dp).clip(CircleShape)
            .background(Color.White.copy(alpha = 0.22f)),
    ) {
        // Nothing is drawn at zero usage. Any positive usage shows at least 2% of the width, so 1
        // byte of 1,000 (0.001) still shows a sliver.
        if (vm.usedBytes > 0) {
            Box(
                Modifier.fillMaxWidth(frac.coerceAtLeast(0.02f)).height(8.dp)
                    .clip(CircleShape).background(Color.White),
            )
        }
    }
}

@Composable
private fun PlanCard(plan: Plan, current: Boolean, onPay: () -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    // Popular plans get a 2 dp border in the primary colour, plus the badge next to the title.
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
        border = if (plan.popular) BorderStroke(2.dp, accent) else null,
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(plan.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                if (plan.popular) {
                    Text(
                        "Most popular",
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(brandGradient)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Row(verticalAlignment = Alignment.Bottom) {
                // The price is shown per month, using the same priceRupees that pay sends in the
                // UPI request.
                Text("₹${plan.priceRupees}", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                Text(
                    " / month",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
            // One check-marked row per feature string, in list order.
            plan.features.forEach { f ->
                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(20.dp).clip(CircleShape).background(accent.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = accent) }
                    Spacer(Modifier.width(10.dp))
                    Text(f, style = MaterialTheme.typography.bodyMedium)
                }
            }
            Spacer(Modifier.height(14.dp))

            // Both buttons call the same onPay. Renewing the current plan goes through the same
            // sheet and payment path as buying a new one.
            if (current) {
                OutlinedButton(
                    onClick = onPay,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) { Text("Current plan · Renew for ₹${plan.priceRupees}") }
            } else {
                Button(
                    onClick = onPay,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) { Text("Pay ₹${plan.priceRupees} with UPI") }
            }
        }
    }
}

/** Every UPI app found on the device, as a tappable list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UpiAppSheet(
    plan: Plan,
    apps: List<UpiApp>,
    onPick: (UpiApp?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Swiping away or tapping outside calls onDismiss, which closes the sheet without starting a
    // payment.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 32.dp)) {
            // The header repeats the plan price and quota so the user sees what they are paying
            // for before choosing an app.
            Text("Pay ₹${plan.priceRupees} with", style = MaterialTheme.typography.titleLarge)
            Text(
                "AppSky CloudStorage ${plan.title} · ${formatBytes(plan.quotaBytes)} for 30 days",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))

            // Apps are listed in the order given, and each row passes its own UpiApp to onPick.
            apps.forEach { app ->
                Surface(
                    onClick = { onPick(app) },
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                ) {
                    Row(
                        Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The app's own icon, converted once per package.
                        val bmp = remember(app.packageName) {
                            // The app's drawable is drawn into a 96×96 bitmap once per package
                            // name, not on every recomposition.
                            app.icon.toBitmap(96, 96).asImageBitmap()
                        }
                        Image(
                            bitmap = bmp, contentDescription = null,
                            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)),
                        )
                        Spacer(Modifier.width(14.dp))
                        Text(app.label, style = MaterialTheme.typography.titleSmall)
                    }
                }
            }

            // The system chooser covers anything the package scan missed.
            Surface(
                onClick = { onPick(null) },
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainer,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            ) {
                // The last row passes null. pay treats null as "no package", which opens the
                // system chooser instead of a specific app.
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(14.dp))
                    Text("Other app…", style = MaterialTheme.typography.titleSmall)
                }
            }
        }
    }
}
