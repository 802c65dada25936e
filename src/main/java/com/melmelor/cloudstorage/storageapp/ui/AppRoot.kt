/*
 * Decides from the authentication state whether to show a splash screen, a setup message, the
 * login screen or the signed-in app, and an open legal document covers all of these. The signed-in
 * part, MainShell, owns one CloudViewModel per account uid. It turns tab, category and plan state
 * into a screen, and all screens share one snackbar host and one set of file actions. It also
 * hosts the add sheet, the picker launchers and the dialogs for new folders, deletes, full storage
 * and account deletion, which are drawn over whichever screen is current.
 */
package com.melmelor.cloudstorage.storageapp.ui

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melmelor.cloudstorage.storageapp.data.Account
import com.melmelor.cloudstorage.storageapp.data.AuthRepository
import com.melmelor.cloudstorage.storageapp.data.AuthState
import com.melmelor.cloudstorage.storageapp.data.CloudItem
import com.melmelor.cloudstorage.storageapp.data.FileCategory
import com.melmelor.cloudstorage.storageapp.ui.components.FileActions
import com.melmelor.cloudstorage.storageapp.ui.files.CategoryScreen
import com.melmelor.cloudstorage.storageapp.ui.files.CloudViewModel
import com.melmelor.cloudstorage.storageapp.ui.files.FilesScreen
import com.melmelor.cloudstorage.storageapp.ui.files.formatBytes
import com.melmelor.cloudstorage.storageapp.ui.home.HomeScreen
import com.melmelor.cloudstorage.storageapp.ui.legal.LegalDoc
import com.melmelor.cloudstorage.storageapp.ui.legal.LegalScreen
import com.melmelor.cloudstorage.storageapp.ui.login.LoginScreen
import com.melmelor.cloudstorage.storageapp.ui.plans.PlansScreen
import com.melmelor.cloudstorage.storageapp.ui.settings.SettingsScreen
import com.melmelor.cloudstorage.storageapp.ui.theme.LightStatusBarIcons
import com.melmelor.cloudstorage.storageapp.ui.theme.brandGradient
import kotlinx.coroutines.launch

/** Root gate: splash/loading, not-configured, login, or the signed-in app. */
@Composable
fun AppRoot(auth: AuthRepository) {
    // Loading is the initial value until the flow emits, so the first frame is the spinner splash.
    // Collection follows the lifecycle and pauses while the screen is not at least started.
    val state by auth.state.collectAsStateWithLifecycle(AuthState.Loading)
    // Saveable, so an open legal document stays open when the activity is recreated, for example
    // on rotation.
    var legal by rememberSaveable { mutableStateOf<LegalDoc?>(null) }
    val scope = rememberCoroutineScope()

    // An open legal document covers everything else; back closes it.
    legal?.let { doc ->
        BackHandler { legal = null }
        // The early return stops this composition before the auth branches below, so none of them
        // is composed while a document is shown.
        LegalScreen(doc) { legal = null }
        return
    }

    // Binding the state to s lets the SignedIn branch smart-cast and read s.account.
    when (val s = state) {
        // A null message with no content makes Splash show its progress spinner.
        AuthState.Loading -> Splash(null)
        AuthState.NotConfigured ->
            Splash("Supabase isn't connected yet. Add supabase.url and supabase.key to local.properties and rebuild.")
        AuthState.SignedOut -> LoginScreen(onOpenLegal = { legal = it })
        is AuthState.SignedIn -> {
            // Remembered with auth as key, so MainShell gets the same lambda on every
            // recomposition and a new one only if the repository instance changes.
            val deleteAccount = remember<suspend () -> Unit>(auth) { { auth.deleteAccount() } }
            MainShell(
                account = s.account,
                onOpenLegal = { legal = it },
                deleteAccount = deleteAccount,
                onSignOut = { scope.launch { signOutQuietly(auth) } },
            )
        }
    }
}

/** Gradient splash screen with the brand mark; the login screen puts its [content] under it. */
@Composable
internal fun Splash(message: String?, content: (@Composable () -> Unit)? = null) {
    // Called on every composition of the splash, before the gradient is drawn.
    LightStatusBarIcons()
    Box(
        Modifier
            .fillMaxSize()
            .background(brandGradient),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 96dp rounded tile in translucent white, with a white cloud icon centred on it.
            Box(
                Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color.White.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Cloud, null, Modifier.size(56.dp), tint = Color.White)
            }
            Spacer(Modifier.height(20.dp))
            Text(
                "AppSky CloudStorage",
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(32.dp))
            // Content wins over message. Splash(null) shows a spinner, Splash(text) shows that
            // text, and any call that passes content shows only the content.
            if (content != null) {
                content()
            } else if (message == null) {
                CircularProgressIndicator(color = Color.White, strokeWidth = 3.dp)
            } else {
                Text(message, color = Color.White, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * The opt-in is needed for ModalBottomSheet. The order of the when below sets what is shown: the
 * plans screen, then a category screen, then the tabbed Scaffold. Dialogs and the sheet are
 * composed after it, so they sit on top.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainShell(
    account: Account,
    onOpenLegal: (LegalDoc) -> Unit,
    deleteAccount: suspend () -> Unit,
    onSignOut: () -> Unit,
) {
    val appScope = rememberCoroutineScope()
    // The MutableState object itself is kept because deleteAccountAndReport receives it and may
    // reset it. The deleting delegate on the next line reads and writes this same state.
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val context = LocalContext.current
    // CloudViewModel is built with the Application rather than the activity context.
    val app = context.applicationContext as Application

    // Keyed by uid, so each signed-in account gets its own ViewModel.
    val vm: CloudViewModel = viewModel(key = account.uid) {
        CloudViewModel(app, account.uid)
    }
    // One host for all three branches, so messages from vm still show when the user switches
    // between plans, a category and the tabs.
    val snackbar = remember { SnackbarHostState() }

    // Tab, category and showPlans are saveable and survive recreation. The sheet and dialog flags
    // below use plain remember and are lost on recreation.
    var tab by rememberSaveable { mutableStateOf(Tab.Home) }
    var category by rememberSaveable { mutableStateOf<FileCategory?>(null) }
    var showPlans by rememberSaveable { mutableStateOf(false) }
    var showAddSheet by remember { mutableStateOf(false) }
    var showNewFolder by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<CloudItem?>(null) }

    // "Add" uploads into the folder you're currently in (root outside the Files tab).
    val uploadFolder = if (tab == Tab.Files) vm.folder else ""
    // A cancelled pick returns an empty list, and nothing is uploaded in that case.
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) vm.upload(uris, uploadFolder)
    }
    // Photo picker for images and videos.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) vm.upload(uris, uploadFolder)
    }

    // Keyed on vm, so collection restarts if the account changes. showSnackbar suspends until the
    // snackbar closes, so messages are shown one after another.
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }

    // Enabled only when there is somewhere to go back to. On the Home tab with nothing open, back
    // is left to the system. The order matters: plans close first, then the category, then one
    // folder level on Files, and only at the root does the tab switch to Home.
    BackHandler(enabled = showPlans || category != null || tab != Tab.Home) {
        when {
            showPlans -> showPlans = false
            category != null -> category = null
            tab == Tab.Files && vm.folder.isNotEmpty() -> vm.goUp()
            else -> tab = Tab.Home
        }
    }

    // Open = get a link for the item and hand it to a viewer app.
    val openItem: (CloudItem) -> Unit = { item ->
        vm.withLink(item) { url ->
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // With no known content type the wildcard type lets any viewer take the link.
                setDataAndType(url, item.contentType ?: "*/*")
            }
            // If no app matches the typed intent, the link is retried without a type. Any app that
            // handles the URL, such as a browser, can then take it.
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW, url))
            }
        }
    }

    // Share = get a link for the item and offer it to other apps as text.
    val shareItem: (CloudItem) -> Unit = { item ->
        vm.withLink(item, true) { url ->
            val send = Intent(Intent.ACTION_SEND).apply {
                // Only the link text is shared, never the file bytes, and the subject carries the
                // item name.
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, item.name)
                putExtra(Intent.EXTRA_TEXT, url.toString())
            }
            context.startActivity(Intent.createChooser(send, "Share link to ${item.name}"))
        }
    }

    // The delete action only records the item. The actual delete runs from the confirmation dialog
    // below.
    val fileActions = FileActions(
        openItem,
        vm::download,
        shareItem,
        { pendingDelete = it },
    )

    // Plans and category screens replace the Scaffold, so the bottom bar and add button are absent
    // there.
    when {
        // Current Plan is presented full-screen.
        showPlans -> PlansScreen(
            vm = vm,
            onBack = { showPlans = false },
            snackbarHost = { SnackbarHost(snackbar) },
        )

        category != null -> {
            // category is a delegated property, so the null check above gives no smart cast. The
            // value is read again with !! in the same composition.
            val cat = category!!
            CategoryScreen(
                category = cat,
                vm = vm,
                actions = fileActions,
                onBack = { category = null },
                onOpenItem = openItem,
                snackbarHost = { SnackbarHost(snackbar) },
            )
        }

        else -> Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = MaterialTheme.colorScheme.background,
            bottomBar = {
                NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                    // One navigation item per Tab entry, in declaration order. A selected item
                    // swaps to its filled icon.
                    Tab.entries.forEach { t ->
                        val selected = tab == t
                        NavigationBarItem(
                            selected = selected,
                            onClick = { tab = t },
                            icon = {
                                Icon(if (selected) t.selected else t.unselected, contentDescription = null)
                            },
                            label = { Text(t.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                            ),
                        )
                    }
                }
            },
            floatingActionButton = {
                if (tab != Tab.Settings) {
                    // The add button shows on Home and Files only.
                    FloatingActionButton(
                        onClick = { showAddSheet = true },
                        shape = RoundedCornerShape(20.dp),
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ) { Icon(Icons.Filled.Add, contentDescription = "Add") }
                }
            },
        ) { padding ->
            when (tab) {
                Tab.Home -> HomeScreen(
                    vm = vm,
                    actions = fileActions,
                    padding = padding,
                    onCategory = { category = it },
                    onOpenItem = openItem,
                    onSeeAll = { tab = Tab.Files },
                    onOpenSettings = { tab = Tab.Settings },
                    onUpgrade = { showPlans = true },
                    onAdd = { showAddSheet = true },
                )

                Tab.Files -> FilesScreen(
                    vm = vm,
                    actions = fileActions,
                    contentPadding = padding,
                    onOpenFile = openItem,
                )

                Tab.Settings -> SettingsScreen(
                    vm = vm,
                    account = account,
                    padding = padding,
                    onUpgrade = { showPlans = true },
                    onOpenLegal = onOpenLegal,
                    onSignOut = onSignOut,
                    onDeleteAccount = {
                        deleting = true
                        appScope.launch {
                            // Every file first, then the account. A failure clears deleting and
                            // shows a snackbar; success ends the session, which leaves this shell.
                            deleteAccountAndReport(vm, deleteAccount, snackbar, deletingState)
                        }
                    },
                )
            }
        }
    }

    // ── Add bottom sheet: photos, files and, inside Files, a new folder ──
    if (showAddSheet) {
        // Only on the Files tab does the sheet name the current folder and offer a new folder.
        val inFolder = tab == Tab.Files
        ModalBottomSheet(onDismissRequest = { showAddSheet = false }) {
            Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 32.dp)) {
                // substringAfterLast keeps the last path segment, so "photos/trip" gives "Add to
                // trip". At the root, or outside Files, the app name is used.
                Text(
                    text = if (inFolder && vm.folder.isNotEmpty())
                        "Add to ${vm.folder.substringAfterLast('/')}"
                    else "Add to AppSky CloudStorage",
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(20.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    AddOption(
                        icon = Icons.Filled.PhotoLibrary,
                        label = "Photos &\nvideos",
                        tint = Color(0xFFEC4899),
                        modifier = Modifier.weight(1f),
                    ) {
                        // The sheet is closed before the picker opens, so it is gone when the user
                        // returns.
                        showAddSheet = false
                        pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    }
                    AddOption(
                        icon = Icons.Filled.UploadFile,
                        label = "Upload\nfiles",
                        tint = Color(0xFF3B82F6),
                        modifier = Modifier.weight(1f),
                    ) {
                        showAddSheet = false
                        pickFiles.launch("*/*")
                    }
                    if (inFolder) {
                        AddOption(
                            icon = Icons.Filled.CreateNewFolder,
                            label = "New\nfolder",
                            tint = Color(0xFF6366F1),
                            modifier = Modifier.weight(1f),
                        ) {
                            showAddSheet = false
                            showNewFolder = true
                        }
                    }
                }
            }
        }
    }

    // Non-dismissible dialog while the account is being deleted.
    if (deleting) {
        // With an empty dismiss handler and no buttons, the user can't close this dialog. It goes
        // away only when deleting turns false or the shell leaves composition.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Deleting account…") },
            text = { Text("Removing all your files and data. This can take a moment.") },
            confirmButton = {},
        )
    }

    // storageFull is state on the ViewModel, and each way out of the dialog clears it. Upgrade
    // also opens the plans screen.
    if (vm.storageFull) {
        AlertDialog(
            onDismissRequest = { vm.storageFull = false },
            icon = { Icon(Icons.Filled.WarningAmber, null) },
            title = { Text("Storage exceeded") },
            text = {
                Text(
                    "Those files don't fit in your ${vm.activePlan.plan.title} plan " +
                        "(${formatBytes(vm.quotaBytes)}). Upgrade to get more space.",
                )
            },
            confirmButton = {
                Button(onClick = { vm.storageFull = false; showPlans = true }) { Text("Upgrade") }
            },
            dismissButton = { TextButton(onClick = { vm.storageFull = false }) { Text("Not now") } },
        )
    }

    if (showNewFolder) {
        // Remembered inside the if, so the name starts empty each time the dialog opens. The state
        // is dropped whenever showNewFolder turns false.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNewFolder = false },
            icon = { Icon(Icons.Filled.CreateNewFolder, null, tint = MaterialTheme.colorScheme.primary) },
            title = { Text("New folder") },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Folder name") },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                )
            },
            confirmButton = {
                Button(
                    enabled = name.isNotBlank(),
                    onClick = { vm.createFolder(name); showNewFolder = false },
                ) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showNewFolder = false }) { Text("Cancel") } },
        )
    }

    // Set only through fileActions. Cancel or dismiss clears it without deleting, and Delete calls
    // vm.delete and then clears it.
    pendingDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            icon = { Icon(Icons.Filled.DeleteOutline, null, tint = MaterialTheme.colorScheme.error) },
            title = { Text("Delete ${item.name}?") },
            text = {
                Text(
                    if (item.isFolder) "This folder and everything inside it will be permanently deleted."
                    else "This file will be permanently deleted.",
                )
            },
            confirmButton = {
                TextButton(onClick = { vm.delete(item); pendingDelete = null }) {
                    // The error colour marks the destructive choice.
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancel") } },
        )
    }
}

/**
 * A tappable tile for the add sheet. The background is the tint at 10% alpha, with a solid tinted
 * 48dp box holding a white icon. Callers give each tile weight(1f), so two or three tiles share
 * the row equally.
 */
@Composable
private fun AddOption(
    icon: ImageVector,
    label: String,
    tint: Color,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = MaterialTheme.shapes.large
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = tint.copy(alpha = 0.1f),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(16.dp)).background(tint),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, tint = Color.White) }
            Spacer(Modifier.height(10.dp))
            // Labels carry their own line breaks, such as "Upload\nfiles", and are centred under
            // the icon.
            Text(label, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
        }
    }
}
