/*
 * Shows two Compose screens for browsing pictures: a tabbed wrapper that picks one of two album
 * names and hands it to a two-column gallery grid. The gallery loads the album's Uris on the IO
 * dispatcher through Gallery.list. If read access is missing, it asks for it on entry and reloads
 * when the prompt returns. Depending on the list, it shows a spinner, an empty-state text or the
 * grid. Tapping a thumbnail sets the shared viewing state, which opens a viewer offering share,
 * save, forward, stepping and delete. Deletion is handed to DeleteAction along with the state
 * holders it may change, and the system delete dialog's result removes the picture from the list.
 * A short message shows at the bottom for three seconds.
 */
package com.pelnono.chat

import android.app.Activity
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * The Pictures tab: an Ember Created / Ember Uploads selector over a single
 * gallery.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PicturesScreen(
    showMenuButton: Boolean,
    onMenu: () -> Unit,
    onBack: () -> Unit,
    onForward: ((Attachment) -> Unit)? = null,
) {
    // The selected tab survives configuration changes through rememberSaveable, and it indexes
    // albums directly: 0 is "Ember Created" and 1 is "Ember Uploads".
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val albums = listOf("Ember Created", "Ember Uploads")
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Pictures", fontWeight = FontWeight.SemiBold) },
            navigationIcon = {
                if (showMenuButton) {
                    // The menu button appears only when showMenuButton is true; otherwise the bar
                    // has no navigation icon.
                    IconButton(onClick = onMenu) {
                        Icon(Icons.Filled.Menu, contentDescription = "Menu")
                    }
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
            ),
        )
        TabRow(
            selectedTabIndex = tab,
            containerColor = MaterialTheme.colorScheme.background,
        ) {
            albums.forEachIndexed { i, name ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(name) })
            }
        }
        // The gallery's own bar is turned off because the bar above already shows. Switching tabs
        // changes album, which resets the gallery's list and reruns its loading effect.
        GalleryScreen(
            album = albums[tab],
            showMenuButton = showMenuButton,
            onMenu = onMenu,
            onBack = onBack,
            withBar = false,
            onForward = onForward,
        )
    }
}

/**
 * Two-column grid of pictures for an album: Ember Created (generated images)
 * or Ember Uploads (what the user sends). Tapping one opens the full viewer
 * where it can be shared, saved, forwarded or deleted.
 *
 * `withBar` shows the screen's own top bar; off when another view (the
 * Pictures tab) already provides one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalleryScreen(
    album: String,
    showMenuButton: Boolean,
    onMenu: () -> Unit,
    onBack: () -> Unit,
    withBar: Boolean = true,
    onForward: ((Attachment) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on album, so a new album starts again from null and shows the spinner until its load
    // ends. Null means not loaded yet; an empty list means loaded with no pictures.
    val picturesState = remember(album) { mutableStateOf<List<Uri>?>(null) }
    var pictures by picturesState
    // The State holders are kept alongside the delegated vars because ViewImageAction and
    // DeleteAction receive the holders themselves.
    val viewingState = remember { mutableStateOf<Uri?>(null) }
    var viewing by viewingState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    // Bumping this reruns the loading effect below, since it is one of that effect's keys.
    var reloadKey by remember { mutableIntStateOf(0) }
    // This is read once when first composed. Afterwards it changes only in the permission
    // callback.
    var fullAccess by remember { mutableStateOf(Gallery.hasFullAccess(ctx)) }
    val askPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // This runs whatever the user chose: access is checked again and reloadKey is bumped, so
        // the list is reread with whatever access now exists.
        fullAccess = Gallery.hasFullAccess(ctx)
        reloadKey++
    }
    // Keyed on Unit, so the prompt fires once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        if (!fullAccess) askPermission.launch(Gallery.readPermissions)
    }
    // What Ember can't delete by itself goes through the system delete dialog; the picture
    // leaves the list only if the user confirmed.
    val pendingDeleteState = remember { mutableStateOf<Uri?>(null) }
    var pendingDelete by pendingDeleteState
    val systemDelete = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { r ->
        val gone = pendingDelete
        // pendingDelete is captured before it is cleared. The picture is dropped and the viewer
        // closed only on RESULT_OK with a known Uri; a cancel leaves the list unchanged.
        if (r.resultCode == Activity.RESULT_OK && gone != null) {
            pictures = pictures?.filterNot { it == gone }
            viewing = null
        }
        // This is cleared on every result, so a later dialog never acts on a stale Uri.
        pendingDelete = null
    }
    // Reread the album whenever it changes or the permission prompt returns.
    LaunchedEffect(album, reloadKey) {
        // The whole list is replaced with the fresh result, so a reload discards any earlier local
        // removals.
        pictures = withContext(Dispatchers.IO) { Gallery.list(ctx, album) }
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        if (withBar) TopAppBar(
            title = { Text("Pictures", fontWeight = FontWeight.SemiBold) },
            navigationIcon = {
                if (showMenuButton) {
                    IconButton(onClick = onMenu) {
                        Icon(Icons.Filled.Menu, contentDescription = "Menu")
                    }
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
            ),
        )
        // Copied to a local so the null and empty checks can smart-cast a delegated property.
        val list = pictures
        if (list == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (list.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Any album name other than "Ember Uploads" gets the generated-pictures text.
                Text(
                    if (album == "Ember Uploads") "Pictures you send in chats will show up here."
                    else "Pictures the models create will show up here.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The permission button appears only without full access: here a centred outlined
                // button, and in the grid case a smaller text button above the grid.
                if (!fullAccess) {
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = { askPermission.launch(Gallery.readPermissions) }) {
                        Text("Allow access to gallery")
                    }
                }
            }
        } else {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (!fullAccess) {
                    TextButton(
                        onClick = { askPermission.launch(Gallery.readPermissions) },
                        modifier = Modifier.padding(horizontal = 8.dp),
                    ) { Text("Allow access to gallery") }
                }
                val gridState = rememberLazyGridState()
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Keys are the Uri strings, so a cell keeps its identity when a deleted
                        // picture leaves the list. LazyVerticalGrid requires unique keys, so each
                        // Uri must appear once.
                        items(list.size, key = { list[it].toString() }) { idx ->
                            Thumbnail(
                                picture = list[idx],
                                viewing = viewing,
                                onOpen = { ViewImageAction(it, viewingState)() },
                            )
                        }
                    }
                    // Placed in the same Box as the grid and driven by the same gridState, so it
                    // follows the grid's scroll position.
                    GridScrollbar(gridState)
                }
            }
        }
    }
    val uri = viewing
    if (uri != null) {
        // The decode restarts for each new uri and runs on the IO dispatcher; the image is null
        // until the first decode returns.
        val full by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, uri) {
            value = withContext(Dispatchers.IO) { decodeFull(ctx, uri) }
        }
        val all = pictures.orEmpty()
        // at is -1 when the Uri is no longer in the list, and then both steps are null. "Previous"
        // moves to the higher index and "next" to the lower one. For three pictures with at = 0,
        // previous opens index 1 and next is null; with at = 2, previous is null and next opens
        // index 1.
        val at = all.indexOf(uri)
        ImageViewer(
            image = full,
            onShare = { Gallery.share(ctx, uri) },
            onSave = {
                val bytes = runCatching {
                    // openInputStream may return null. The !! then throws inside runCatching, so
                    // bytes becomes null and save reports false. The whole file is read into
                    // memory.
                    ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                }.getOrNull()
                if (bytes != null) Images.saveToDownloads(ctx, bytes) else false
            },
            bytes = {
                runCatching {
                    // Each action opens and reads the stream anew, so nothing is cached between
                    // share, save and forward.
                    ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                }.getOrNull()
            },
            onClose = { viewing = null },
            onForward = onForward?.let { fwd ->
                {
                    // This action is built only when onForward was given; otherwise the viewer
                    // gets null for it.
                    val bytes = runCatching {
                        ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    }.getOrNull()
                    if (bytes != null) {
                        // The bytes are turned into single-line Base64 for Images.fromBase64. If
                        // that throws or yields null, fwd is never called.
                        runCatching { Images.fromBase64(Base64.encodeToString(bytes, Base64.NO_WRAP)) }
                            .getOrNull()?.let(fwd)
                    }
                }
            },
            onPrevious = if (at in 0 until all.size - 1) {
                { viewing = all[at + 1] }
            } else null,
            onNext = if (at > 0) {
                { viewing = all[at - 1] }
            } else null,
            onDelete = {
                scope.launch {
                    // Launched in the composition's scope so DeleteAction may suspend. It gets the
                    // system delete launcher and every State holder it may update.
                    DeleteAction(ctx, uri, systemDelete, picturesState, viewingState, pendingDeleteState, messageState)()
                }
            },
        )
    }
    if (message.isNotEmpty()) {
        val shown = message
        // Keyed on the shown text, so a different message restarts the 3000 ms timer. Setting the
        // same text again while it shows does not restart it. Clearing the message removes the
        // box.
        LaunchedEffect(shown) { delay(3000); message = "" }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The text sits on a rounded, mostly opaque black backdrop, with padding both outside
            // and inside it.
            Text(
                shown,
                color = Color.White,
                modifier = Modifier
                    .padding(24.dp)
                    .background(Color(0xDD000000), RoundedCornerShape(8.dp))
                    .padding(10.dp),
            )
        }
    }
}
