package com.pelnono.chat

import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

private const val KEPT_PREFIX = "kept:"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClaudeChatScreen(
    vm: ChatViewModel,
    title: String,
    pcId: String,
    showMenuButton: Boolean,
    onMenu: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Created once for this screen and reused for every chat it shows.
    val store = remember { ClaudeStore(context) }

    val scope = rememberCoroutineScope()

    // A new title starts an empty list, which the opening effect fills.
    val msgs = remember(title) { mutableStateListOf<RemoteMsg>() }

    // True once the locally kept messages have been loaded, so the empty-chat item is not shown early.
    var opened by remember(title) { mutableStateOf(false) }

    // What is being typed, started from the stored draft and kept across rotation.
    var input by rememberSaveable(title, store) { mutableStateOf(store.draft(title)) }

    var busy by remember(title) { mutableStateOf(false) }

    // True while a job is sent -- the send button turns to a stop button.
    var working by remember(title) { mutableStateOf(false) }

    // When the user last tapped stop; for a while after that a chat still running on the PC
    // does not turn the send button back into a stop button.
    var stoppedAt by remember(title) { mutableLongStateOf(0L) }

    var pulled by remember(title) { mutableStateOf(false) }

    // The job watcher, kept so it can be cancelled.
    var watching by remember(title) { mutableStateOf<Job?>(null) }

    var loading by remember(title) { mutableStateOf(false) }

    var note by remember(title) { mutableStateOf("") }

    // The model Claude is asked to use -- survives rotation and changes per chat.
    var model by rememberSaveable(title) { mutableStateOf("") }

    // The model the PC last reported.
    var lastPcModel by remember(title) { mutableStateOf("") }

    var findOpen by remember(title) { mutableStateOf(false) }

    var find by rememberSaveable(title) { mutableStateOf("") }

    // The choices the PC is waiting on an answer for.
    var asking by remember(title) { mutableStateOf<List<String>>(emptyList()) }

    // What those choices are about.
    var askingAbout by remember(title) { mutableStateOf("") }

    // Keyed on title, so every chat starts with its own scroll position.
    val list = remember(title) { LazyListState() }

    // Pictures for the next job.
    val attached = remember(title) { mutableStateListOf<Attachment>() }

    var attachError by remember(title) { mutableStateOf("") }

    // Not keyed on title, so an open menu or viewed picture stays open when the chat changes.
    var plusOpen by remember { mutableStateOf(false) }

    // Saveable, because the camera app can outlive this activity. The result callback needs the
    // uri it was given when the activity is created again.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    var viewing by remember { mutableStateOf<ImageBitmap?>(null) }

    val takePhoto =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            if (ok) cameraUri?.let { addPicture(it) }
        }

    // The picker lets at most 4 items be chosen at once.
    val pickPhoto =
        rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(4)) { uris ->
            uris.forEach { addPicture(it) }
        }

    // Keeps catching up with the PC from running twice at once.
    val catching = remember(title) { Mutex() }

    LaunchedEffect(title, pcId) {
        // The locally kept part, off the main thread.
        val kept = withContext(Dispatchers.IO) { store.kept(title) }
        // The effect restarts when only pcId changes, but msgs is keyed on title alone and may
        // already be filled; kept messages are added only to an empty list so they are never
        // doubled.
        if (msgs.isEmpty()) msgs.addAll(kept)
        opened = true
        // Passes true only when nothing was kept locally.
        catchUp(msgs.isEmpty())
        var round = 0
        // Runs until the screen leaves the composition or title or pcId changes. The list is
        // caught up every 4 s, but a beat is skipped while busy.
        while (true) {
            delay(4_000L)
            if (!busy) catchUp(false)
            round++
            // The chat list is refreshed every third beat only.
            if (round % 3 == 0) vm.loadRemoteChats()
        }
    }

    // What the PC is waiting on an answer for; polled faster while something is being asked.
    LaunchedEffect(title) {
        while (true) {
            val (about, found) = withContext(Dispatchers.IO) { vm.askingPairs() }
            asking = found
            askingAbout = about
            // Every 2.5 s while something is asked, otherwise every 5 s.
            delay(if (found.isEmpty()) 5_000L else 2_500L)
        }
    }

    val listen =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val heard = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (!heard.isNullOrBlank()) {
                // Speech is added after what is already typed, with a space between.
                input = if (input.isBlank()) heard else "$input $heard"
                // Input set from here does not go through onValueChange, so the draft is saved
                // here as well.
                store.saveDraft(title, input)
            }
        }

    // Something forwarded to this PC lands in the input, added to what is already typed.
    LaunchedEffect(title, vm.landing) {
        val f = vm.landing ?: return@LaunchedEffect
        // A landing for another chat is left in place for that chat's screen to pick up.
        if (f.toPc != title) return@LaunchedEffect
        input = if (input.isBlank()) f.text else input + "\n\n" + f.text
        // Keeps the total at four pictures: with 3 already attached, only the first forwarded
        // picture is taken.
        f.pictures.take(4 - attached.size).forEach { attached.add(it) }
        // Cleared so the same forward lands only once.
        vm.landing = null
    }

    // Steps and thinking are shown or hidden as settings says.
    val shown =
        msgs.toList().filter { m ->
            !(m.role == "step" && !vm.settings.remoteShowSteps ||
                m.role == "thinking" && !vm.settings.remoteShowThinking)
        }
    val rows = stepRows(shown)

    var findAt by remember(title) { mutableIntStateOf(0) }

    // Every row a search matches, as an index into what the list shows.
    val hits =
        if (findOpen && find.isNotBlank()) {
            // Indexes match the LazyColumn items, because the empty-chat item is shown only when
            // msgs is empty, and then rows has nothing to match.
            rows.withIndex()
                .filter { (_, r) ->
                    if (r is RemoteMsg) r.text.contains(find, ignoreCase = true)
                    else (r as StepRun).steps.any { it.text.contains(find, ignoreCase = true) }
                }
                .map { it.index }
        } else emptyList()

    // findAt is clamped into the current hits, so a shrinking result list cannot index past its
    // end. findAt 5 with 3 hits gives row index 2, and no hits gives null.
    val hitRow = hits.getOrNull(findAt.coerceIn(0, (hits.size - 1).coerceAtLeast(0)))

    LaunchedEffect(hitRow) { hitRow?.let { list.animateScrollToItem(it) } }

    // A chat opened from a search elsewhere arrives with that search open.
    LaunchedEffect(title, vm.carrySearch) {
        if (vm.carrySearch.isNotBlank()) {
            find = vm.carrySearch
            findAt = 0
            findOpen = true
            vm.carrySearch = ""
        }
    }

    // The length of the last run of steps, so output growing inside it is followed too.
    val lastSize = (rows.lastOrNull() as? StepRun)?.steps?.sumOf { it.text.length } ?: 0
    var placed by remember(title) { mutableStateOf(false) }
    LaunchedEffect(title, rows.size, lastSize) {
        if (rows.isEmpty()) return@LaunchedEffect
        // An open search keeps its place.
        if (findOpen && find.isNotBlank()) return@LaunchedEffect
        // totalItemsCount can lag behind rows before the next layout, so the larger of the two is
        // used. With 10 rows and a stale count of 8, the target is item 9.
        val last = (list.layoutInfo.totalItemsCount - 1).coerceAtLeast(rows.size - 1)
        if (!placed) {
            // First placement: jump to the end, then keep re-jumping for a while as rows are
            // measured, unless the user has started scrolling.
            list.scrollToItem(last, Int.MAX_VALUE)
            placed = true
            // 8 beats of 250 ms re-jump for about two seconds, while rows that were measured late
            // change the list height.
            repeat(8) {
                delay(250L)
                // Any user scroll ends the re-jumping for good on this pass.
                if (list.isScrollInProgress) return@LaunchedEffect
                val end = (list.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
                list.scrollToItem(end, Int.MAX_VALUE)
            }
        } else {
            // The animation brings the last item into view; the snap after it reaches that item's
            // bottom, which the animation alone does not.
            list.animateScrollToItem(last)
            list.scrollToItem(last, Int.MAX_VALUE)
        }
    }

    viewing?.let { picture ->
        ImageViewer(
            picture,
            { Images.share(context, picture) },
            { Images.save(context, picture) },
            bytes = { runCatching { Base64.decode(Images.toBase64(picture), Base64.DEFAULT) }.getOrNull() },
            onForward = {
                vm.forwardPicture(picture)
                viewing = null
            },
            onDismiss = { viewing = null },
        )
        // The viewer replaces the whole screen. The effects started above keep running, because
        // they are already in the composition.
        return
    }

    // The whole column moves up above the keyboard.
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        TopAppBar(
            title = {
                Column {
                    Text(title, fontSize = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Text(
                        when {
                            // A note wins over every status, and is drawn in the error colour.
                            note.isNotEmpty() -> note
                            busy -> "Claude is reading it on your PC\u2026"
                            loading -> "Looking at your PC\u2026"
                            else -> "Claude on your PC"
                        },
                        color =
                            if (note.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.error,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            },
            navigationIcon = {
                if (showMenuButton) {
                    IconButton(onClick = onMenu) { Icon(Icons.Default.Menu, "Menu") }
                }
            },
            actions = {
                val wide = LocalConfiguration.current.screenWidthDp >= 600

                // The model the next message is sent with, and the way to change it.
                var models by remember { mutableStateOf(false) }
                Box {
                    Row(
                        modifier =
                            Modifier.clip(RoundedCornerShape(8.dp))
                                .clickable { models = true }
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (model.isBlank()) "Claude" else claudeModelLabel(model),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 14.sp,
                            maxLines = 1,
                        )
                        Icon(
                            Icons.Default.ArrowDropDown,
                            "Choose Claude's model",
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                    DropdownMenu(expanded = models, onDismissRequest = { models = false }) {
                        for (id in claudeModelIds) {
                            DropdownMenuItem(
                                text = { Text(if (id.isBlank()) "Claude" else claudeModelLabel(id)) },
                                onClick = {
                                    model = id
                                    models = false
                                    scope.launch {
                                        withContext(Dispatchers.IO) { vm.setClaudeModel(title, pcId, id) }
                                    }
                                },
                            )
                        }
                    }
                }
                // Only wide screens have room for a refresh button; elsewhere the list is pulled.
                if (wide) {
                    IconButton(onClick = { scope.launch { catchUp(true) } }) {
                        Icon(Icons.Default.Refresh, "Refresh")
                    }
                }
                ChatMenu(
                    vm,
                    vm.pcKey(title, pcId),
                    title,
                    { name ->
                        scope.launch {
                            val error = withContext(Dispatchers.IO) { vm.renameRemoteChat(title, name, pcId) }
                            // The local name changes only after the PC accepted the rename; an
                            // error goes to the subtitle.
                            if (error != null) note = error else store.rename(title, name)
                        }
                    },
                    { continueElsewhere() },
                    { onBack() },
                )
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )

        // The choices the PC is waiting on, answered with a tap.
        if (asking.isNotEmpty()) {
            Column(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                        .padding(12.dp),
            ) {
                Text("Approve this agent's task?", fontWeight = FontWeight.SemiBold)
                if (askingAbout.isNotBlank()) {
                    Text(
                        askingAbout,
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                Row(
                    modifier =
                        Modifier.fillMaxWidth()
                            .padding(top = 8.dp)
                            .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (choice in asking) {
                        Button(
                            onClick = {
                                asking = emptyList()
                                scope.launch {
                                    val error = withContext(Dispatchers.IO) { vm.answerAsking(title, choice) }
                                    if (error != null) note = error
                                }
                            },
                        ) { Text(choice) }
                    }
                }
            }
        }

        // Pull to refresh asks the PC for the chat again.
        PullToRefreshBox(
            isRefreshing = pulled,
            onRefresh = {
                scope.launch {
                    // The indicator stays on for as long as catchUp suspends.
                    pulled = true
                    catchUp(true)
                    pulled = false
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            ChatScrollbar(list)
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = list,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Waits for opened so the empty state does not flash before the kept messages are
                // read.
                if (msgs.isEmpty() && opened) {
                    item { ClaudeChatEmpty(onRetry = { scope.launch { catchUp(true) } }) }
                }
                items(rows) { r ->
                    if (r is RemoteMsg) RemoteBubble(r, onPicture = { viewing = it })
                    else StepRunCard(r as StepRun)
                }
            }
            JumpToBottom(list)
        }

        VoiceBar()

        if (attached.isNotEmpty() || attachError.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (a in attached) {
                    Box {
                        Image(
                            a.preview,
                            "Picture to send",
                            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        // Tap to take the picture off the next message.
                        Box(
                            Modifier.align(Alignment.TopEnd)
                                .padding(2.dp)
                                .size(20.dp)
                                .background(Color(0xCC000000), CircleShape)
                                .clickable { attached.remove(a) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("\u00d7", color = Color.White, fontSize = 14.sp)
                        }
                    }
                }
                if (attachError.isNotEmpty()) {
                    Text(attachError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                // Nothing can be added while busy.
                IconButton(onClick = { plusOpen = true }, enabled = !busy) {
                    Icon(Icons.Default.Add, "Add")
                }
                DropdownMenu(
                    expanded = plusOpen,
                    onDismissRequest = { plusOpen = false },
                    containerColor = Color.Black,
                ) {
                    DropdownMenuItem(
                        text = { Text("Find in chat") },
                        onClick = {
                            plusOpen = false
                            findOpen = true
                        },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                    )
                    DropdownMenuItem(
                        text = { Text("Take a photo") },
                        onClick = {
                            plusOpen = false
                            val uri = Images.newCameraUri(context)
                            cameraUri = uri
                            runCatching { takePhoto.launch(uri) }
                                .onFailure { attachError = "No camera app found" }
                        },
                        leadingIcon = { Icon(Icons.Default.AddCircle, null) },
                    )
                    DropdownMenuItem(
                        text = { Text("Choose photos") },
                        onClick = {
                            plusOpen = false
                            pickPhoto.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        },
                        leadingIcon = { Icon(Icons.Default.AccountBox, null) },
                    )
                }
            }

            if (findOpen) {
                FindField(
                    find,
                    {
                        // A new query starts again at the first hit.
                        find = it
                        findAt = 0
                    },
                    hits.size,
                    if (hits.isEmpty()) 0 else findAt.coerceIn(0, hits.size - 1),
                    { if (hits.isNotEmpty()) findAt = (findAt - 1 + hits.size) % hits.size },
                    { if (hits.isNotEmpty()) findAt = (findAt + 1) % hits.size },
                    Modifier.weight(1f),
                )
                IconButton(
                    onClick = {
                        findOpen = false
                        find = ""
                    },
                ) { Icon(Icons.Default.Close, "Close search") }
            } else {
                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        input = it
                        store.saveDraft(title, it)
                    },
                    modifier =
                        Modifier.weight(1f).onPreviewKeyEvent { event ->
                            // Enter sends; Shift+Enter makes a new line.
                            if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed) {
                                send()
                                true
                            } else false
                        },
                    placeholder = { Text("Message Claude\u2026") },
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                Speaker.stop()
                                val intent =
                                    Intent("android.speech.action.RECOGNIZE_SPEECH")
                                        .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                                        .putExtra("android.speech.extra.PROMPT", "Speak\u2026")
                                runCatching { listen.launch(intent) }
                                    .onFailure { note = "This device has no speech recognition installed" }
                            },
                            enabled = !busy,
                        ) { Icon(painterResource(R.drawable.ic_mic), "Speak") }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    maxLines = 6,
                    shape = RoundedCornerShape(24.dp),
                )

                val runningOnPc =
                    (vm.remoteChats ?: emptyList()).any { it.title == title && it.status == "Running" }
                // A chat still running on the PC shows the stop button, except just after a stop.
                val stopping =
                    working || runningOnPc && System.currentTimeMillis() - stoppedAt > 15_000L
                IconButton(
                    onClick = {
                        if (stopping) {
                            // The watcher is cancelled before the PC is told to stop, and the chat
                            // is then caught up to show where it ended.
                            watching?.cancel()
                            working = false
                            stoppedAt = System.currentTimeMillis()
                            scope.launch {
                                withContext(Dispatchers.IO) { vm.stopRemoteClaude(title, pcId) }
                                catchUp(false)
                            }
                        } else send()
                    },
                    enabled = stopping || !busy && (input.isNotBlank() || attached.isNotEmpty()),
                    colors =
                        IconButtonDefaults.iconButtonColors(
                            contentColor = MaterialTheme.colorScheme.primary,
                            disabledContentColor = MaterialTheme.colorScheme.primary,
                        ),
                ) {
                    if (stopping) {
                        Icon(painterResource(R.drawable.ic_stop), "Stop Claude")
                    } else {
                        Icon(Icons.AutoMirrored.Filled.Send, "Send")
                    }
                }
            }
        }
    }
}
