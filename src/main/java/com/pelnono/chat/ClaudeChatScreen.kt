package com.pelnono.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.speech.RecognizerIntent
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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
    /** Shows the chat here that a reply was branched into. */
    onBranched: () -> Unit = {},
) {
    val context = LocalContext.current
    // Created once for this screen and reused for every chat it shows.
    val store = remember { CookieStore(context) }

    val scope = rememberCoroutineScope()

    // A new title starts an empty list, which the opening effect fills.
    val msgs = remember(title) { mutableStateListOf<RemoteMsg>() }

    // True once the locally kept messages have been loaded, so the empty-chat item is not shown early.
    var opened by remember(title) { mutableStateOf(false) }

    // What is being typed, started from the stored draft and kept across rotation.
    val inputState = rememberSaveable(title, store) { mutableStateOf(store.draft(title)) }
    var input by inputState

    val busyState = remember(title) { mutableStateOf(false) }
    var busy by busyState

    // True while a job is sent -- the send button turns to a stop button.
    val workingState = remember(title) { mutableStateOf(false) }
    var working by workingState

    // When the user last tapped stop; for a while after that a chat still running on the PC
    // does not turn the send button back into a stop button.
    val stoppedAtState = remember(title) { mutableLongStateOf(0L) }

    val pulledState = remember(title) { mutableStateOf(false) }
    val pulled by pulledState

    // The job watcher, kept so it can be cancelled.
    val watchingState = remember(title) { mutableStateOf<Job?>(null) }
    var watching by watchingState

    val loadingState = remember(title) { mutableStateOf(false) }
    var loading by loadingState

    val noteState = remember(title) { mutableStateOf("") }
    var note by noteState

    // The model Claude is asked to use -- survives rotation and changes per chat.
    val modelState = rememberSaveable(title) { mutableStateOf(vm.settings.claudeModelFor(pcId.ifBlank { title })) }
    var model by modelState

    // The model the PC last reported.
    val lastPcModelState = remember(title) { mutableStateOf("") }
    var lastPcModel by lastPcModelState

    var findOpen by remember(title) { mutableStateOf(false) }

    var find by rememberSaveable(title) { mutableStateOf("") }

    // The choices the PC is waiting on an answer for.
    val askingState = remember(title) { mutableStateOf<List<String>>(emptyList()) }
    var asking by askingState

    // What those choices are about.
    var askingAbout by remember(title) { mutableStateOf("") }

    // Keyed on title, so every chat starts with its own scroll position.
    val list = remember(title) { LazyListState() }

    // Pictures for the next job.
    val attached = remember(title) { mutableStateListOf<Attachment>() }

    // Documents for the next job.
    val docs = remember(title) { mutableStateListOf<PickedDoc>() }

    var attachError by remember(title) { mutableStateOf("") }

    // Not keyed on title, so an open menu or viewed picture stays open when the chat changes.
    var plusOpen by remember { mutableStateOf(false) }

    // Saveable, because the camera app can outlive this activity. The result callback needs the
    // uri it was given when the activity is created again.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    val viewingState = remember { mutableStateOf<ImageBitmap?>(null) }
    var viewing by viewingState

    // Auto mode: the sends still to go (kept by title in the store) and whether its panel is open.
    val autoLeftState = remember(title) { mutableIntStateOf(store.autoLeft(title)) }
    val autoOpenState = remember(title) { mutableStateOf(false) }

    // Loads the picture off the main thread and stages it, keeping at most four attachments.
    fun addPicture(uri: Uri) {
        // Clears the previous message so a stale error isn't shown during a new attempt.
        attachError = ""
        scope.launch {
            val got = withContext(Dispatchers.IO) { runCatching { Images.load(context, uri) } }
            // The limit is checked when loading finishes, so several pending picks still stop at
            // four; extras are dropped without setting attachError.
            got.onSuccess { if (attached.size < 4) attached.add(it) }
            got.onFailure { attachError = it.message ?: "Couldn't load that picture" }
        }
    }

    val takePhoto =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            if (ok) cameraUri?.let { addPicture(it) }
        }

    // The picker lets at most 4 items be chosen at once.
    val pickPhoto =
        rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(4)) { uris ->
            uris.forEach { addPicture(it) }
        }

    val pickDocs =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            uris.forEach { uri ->
                scope.launch {
                    context.readPickedDoc(uri).onSuccess { docs.add(it) }
                        .onFailure { attachError = it.message ?: "Couldn't read that document" }
                }
            }
        }

    // The camera asks for its permission first.
    val openCamera = rememberCameraOpener(
        { uri ->
            cameraUri = uri
            runCatching { takePhoto.launch(uri) }.onFailure { attachError = "No camera app found" }
        },
        { Images.newCameraUri(context) },
        { attachError = it },
    )

    // Keeps catching up with the PC from running twice at once.
    val catching = remember(title) { Mutex() }

    // The screen's actions, run with its state.
    suspend fun catchUp(fresh: Boolean) { catchUp(catching, vm, store, title, msgs, loadingState, pcId, noteState, lastPcModelState, modelState, scope, fresh) }
    fun send() { send(attached, store, title, vm, msgs, scope, inputState, busyState, context, pcId, noteState, watchingState, workingState, catching, loadingState, lastPcModelState, modelState, docs) }
    fun continueElsewhere() { continueElsewhere(msgs, vm, title) }
    val resend = remember(title, pcId) { ResendHandler(msgs, scope, store, title, catching, vm, loadingState, pcId, noteState, lastPcModelState, modelState, inputState, attached, busyState, context, watchingState, workingState) }

    LaunchedEffect(title, pcId) {
        // The locally kept part, off the main thread.
        val kept = withContext(Dispatchers.IO) { store.messages(title) }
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
    LaunchedEffect(title, pcId) {
        while (true) {
            val (about, found) = withContext(Dispatchers.IO) { fetchOpenChats(vm, pcId, Ref.ObjectRef()) }
            asking = found
            askingAbout = about
            // Every 2.5 s while something is asked, otherwise every 5 s.
            delay(if (found.isEmpty()) 5_000L else 2_500L)
        }
    }

    val listen =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // Input set from here does not go through onValueChange, so the draft is saved there
            // as well.
            speechResultHandler(store, title, inputState, result)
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

    // A message, picture or the whole chat picked to pass on: the chat it goes to is chosen here. It
    // lands in that chat's box (the landing above for a chat on the PC), which then opens.
    vm.forwardPick?.let { f ->
        ForwardDialog(
            vm,
            onChat = { id -> f.toChat = id; vm.landing = f; vm.forwardPick = null; vm.openChat(id) },
            onPcChat = { t, id -> f.toPc = t; vm.landing = f; vm.forwardPick = null; vm.openRemote(t, id) },
            onClose = { vm.forwardPick = null },
        )
    }

    viewing?.let { picture ->
        ImageViewer(
            picture,
            { shareImage(context, picture) },
            { saveImage(context, picture) },
            bytes = { runCatching { Base64.decode(Images.toBase64(picture), Base64.DEFAULT) }.getOrNull() },
            onForward = { forwardPicture(vm, picture, viewingState) },
            onClose = { viewing = null },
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
                            // A Cursor chat names Cursor and the model it runs.
                            pcId.startsWith("cursor:") -> appAndModel(vm, "Cursor", model, pcId)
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
                            if (pcId.startsWith("cursor:")) cursorLabel(vm.openCursorModel()) else if (model.isBlank()) "Claude" else claudeModelLabel(model),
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
                        // A Cursor chat is offered the PC's Cursor models; the pick is kept as the chat's Cursor model.
                        if (pcId.startsWith("cursor:")) CursorFamilies(
                            vm.modelChoices().filter { it.provider == Provider.DESKTOP && it.model.startsWith("cursor/") }, "",
                            { it.model == vm.openCursorModel() },
                        ) { choice ->
                            model = choice.model
                            models = false
                            scope.launch {
                                withContext(Dispatchers.IO) { vm.settings.setClaudeModelFor(pcId, choice.model) }
                                vm.settingsVersion++
                            }
                        }
                        else for (id in CLAUDE_MODELS) {
                            DropdownMenuItem(
                                text = { Text(if (id.isBlank()) "Claude" else claudeModelLabel(id)) },
                                onClick = {
                                    model = id
                                    models = false
                                    scope.launch {
                                        withContext(Dispatchers.IO) { vm.settings.setClaudeModelFor(pcId.ifBlank { title }, id) }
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
                    // The local name changes only after the PC accepted the rename; an error goes to
                    // the subtitle.
                    { name -> scope.launch { renameRemote(noteState, vm, title, name, store, pcId) } },
                    { continueElsewhere() },
                    { onBack() },
                    { autoOpenState.value = true },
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
                        Button(onClick = { chooseOption(choice, askingState, vm, pcChatRef(title, pcId), noteState, scope) }) { Text(choice) }
                    }
                }
            }
        }

        // Claude's last reply counts as finished once nothing is being sent or awaited; the words go
        // out as a turn of their own, leaving the box as it is.
        PcAutoMode(store, title, autoLeftState, autoOpenState,
            { msgs.lastOrNull()?.takeIf { !busy && !working && it.role == "assistant" && !it.error }?.let { "${msgs.lastIndex} ${it.at}" } },
            { words -> send(mutableStateListOf(), store, title, vm, msgs, scope, mutableStateOf(words), busyState, context, pcId, noteState, watchingState, workingState, catching, loadingState, lastPcModelState, modelState) })

        // Pull to refresh asks the PC for the chat again.
        PullToRefreshBox(
            isRefreshing = pulled,
            // The indicator stays on for as long as the catch-up suspends.
            onRefresh = { pullPc(scope, pulledState, catching, vm, store, title, msgs, loadingState, pcId, noteState, lastPcModelState, modelState) },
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
                    item { ClaudeChatItem(scope, catching, vm, store, title, loadingState, pcId, noteState, msgs, lastPcModelState, modelState)(this) }
                }
                items(rows) { r ->
                    if (r is RemoteMsg) ClaudeTurn(vm, r, title, resend, { viewing = it }, { forward(scope, vm, context, title, it) },
                        { editDraft(store, title, inputState, replyQuote("Claude", it.text) + input) }, if (findOpen) find else "",
                        pcId, { sendQueuedNow(scope, vm, it) }, { cancelQueued(scope, vm, store, title, msgs, inputState, it) },
                        onBranch = { vm.branchFromText(it.text, title); onBranched() })
                    else ClaudeSteps(r as StepRun)
                }
            }
            JumpToBottom(list)
        }

        VoiceBar()

        if (attached.isNotEmpty() || docs.isNotEmpty() || attachError.isNotEmpty()) {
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
                for (d in docs) {
                    // Tap to take the document off the next message.
                    Text("\ud83d\udcc4 ${d.name} \u00d7", Modifier.clip(RoundedCornerShape(12.dp)).clickable { docs.remove(d) }
                        .background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 10.dp, vertical = 6.dp),
                        fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (attachError.isNotEmpty()) {
                    Text(attachError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            }
        }

        TranscribeNote()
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
                            openCamera()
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
                    DropdownMenuItem(
                        text = { Text(tr("Attach a document")) },
                        onClick = {
                            plusOpen = false
                            pickDocs.launch(DOCUMENT_TYPES)
                        },
                        leadingIcon = { Icon(painterResource(R.drawable.ic_o_file), null) },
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
                    onValueChange = { editDraft(store, title, inputState, it) },
                    modifier =
                        Modifier.weight(1f).onPreviewKeyEvent { event ->
                            // Enter sends; Shift+Enter makes a new line.
                            if (event.type == KeyEventType.KeyDown && event.key == Key.Enter && !event.isShiftPressed) {
                                send()
                                true
                            } else false
                        },
                    placeholder = { Text(if (pcId.startsWith("cursor:")) messageBox(vm, model, pcId) else "Message Claude\u2026") },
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
                    working || runningOnPc && System.currentTimeMillis() - stoppedAtState.longValue > 15_000L
                IconButton(
                    onClick = {
                        // Stopping the chat ends its auto mode too.
                        if (stopping) { autoLeftState.intValue = 0; store.setAuto(title, 0, store.autoSent(title)) }
                        stopRun(stopping, catching, scope, vm, title, watchingState, workingState, stoppedAtState, store, msgs,
                            loadingState, pcId, noteState, lastPcModelState, modelState, attached, inputState, busyState, context, docs)
                    },
                    enabled = stopping || !busy && boxHasSomething(input, attached, docs),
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


/** The pictures of [m] as attachments to pass on: those shown from this phone, then the PC's. */
private fun picturesToForward(m: RemoteMsg, ctx: Context, vm: ChatViewModel, title: String): List<Attachment> =
    (m.previews + m.images.filter(::isPictureFile).mapNotNull { loadPicture(it, ctx, vm, title) })
        .map { Attachment(Images.toBase64(it), it) }

/** A picture of the chat: one kept on this phone ("kept:" names), else fetched from the PC. */
private fun loadPicture(name: String, ctx: Context, vm: ChatViewModel, chat: String): ImageBitmap? =
    if (name.startsWith(KEPT_PREFIX)) keptPicture(ctx, name) else runCatching { fetchPicture(vm.settings, name, chat) }.getOrNull()

/** Hands the turn to Claude on the PC (its documents uploaded first), queued there while it is busy.
 *  A lost link is retried until the PC takes it, each retry told to [onWait]; whatever else stops it
 *  is thrown. */
suspend fun sendMessage(
    vm: ChatViewModel, title: String, text: String, pictures: List<Attachment>, pcId: String,
    docs: List<PickedDoc>, msgId: String, onWait: (String) -> Unit,
) {
    val queued = deliverUntilTaken(vm.settings, title, text, pictures.map { it.base64 }, pcId, docs, msgId, true, { false }, onWait).getOrThrow()
    withContext(Dispatchers.Main) { if (queued) markQueuedOnPc(vm, msgId) else markTakenByPc(vm, msgId) }
}

/** While the PC works on what was just sent, catches up every 2 s until its answer is the newest
 *  message; [working] (the stop button) stays on until then. */
suspend fun watchReply(
    msgs: SnapshotStateList<RemoteMsg>, working: MutableState<Boolean>, catching: Mutex, vm: ChatViewModel,
    store: CookieStore, title: String, loading: MutableState<Boolean>, pcId: String, note: MutableState<String>,
    lastPcModel: MutableState<String>, model: MutableState<String>, scope: CoroutineScope,
) {
    working.value = true
    try {
        do {
            delay(2_000L)
            catchUp(catching, vm, store, title, msgs, loading, pcId, note, lastPcModel, model, scope, false)
        } while (msgs.lastOrNull()?.role != "assistant")
    } finally { working.value = false }
}

/** Offer this message, with its pictures, to be forwarded. */
private fun forward(
    scope: kotlinx.coroutines.CoroutineScope, vm: ChatViewModel, ctx: Context, title: String, m: RemoteMsg,
) {
    scope.launch {
        // Gather the message's pictures off the main thread.
        val pics = withContext(Dispatchers.IO) { picturesToForward(m, ctx, vm, title) }
        vm.forwardPick = Forward(m.text, pics)
    }
}

/** Carry this conversation on elsewhere: its words only, without its pictures. */
private fun continueElsewhere(msgs: SnapshotStateList<RemoteMsg>, vm: ChatViewModel, title: String) {
    // Only user and assistant turns with words are carried; any other role is left out.
    val said = msgs
        .filter { (it.role == "user" || it.role == "assistant") && it.text.isNotBlank() }
        .joinToString("\n\n") { (if (it.role == "user") "Me: " else "Claude: ") + it.text }
    // With no words to carry, nothing is offered.
    if (said.isNotBlank()) vm.forwardPick =
        Forward("Carrying on from “$title”:\n\n$said", emptyList(), wholeChat = true)
}

/** Send the message plus anything picked, then watch for the reply. */
internal fun send(
    attached: SnapshotStateList<Attachment>,
    store: CookieStore,
    title: String,
    vm: ChatViewModel,
    msgs: SnapshotStateList<RemoteMsg>,
    scope: kotlinx.coroutines.CoroutineScope,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
    ctx: Context,
    pcId: String,
    note: MutableState<String>,
    watching: MutableState<Job?>,
    working: MutableState<Boolean>,
    catching: Mutex,
    loading: MutableState<Boolean>,
    lastPcModel: MutableState<String>,
    model: MutableState<String>,
    docs: SnapshotStateList<PickedDoc> = mutableStateListOf(),
) {
    val text = input.value.trim()
    // Blank words with pictures or documents still send; nothing goes only when all are empty.
    if (text.isEmpty() && attached.isEmpty() && docs.isEmpty()) return
    // While a send is in flight, further sends are ignored.
    if (busy.value) return
    // Copy the pictures before clearing the picked list, or the list sent on would be empty.
    val pictures = attached.toList()
    val files = docs.toList()
    attached.clear(); docs.clear(); input.value = ""; store.setDraft(title, "")

    // Keep the full picture so it can be seen again and forwarded on.
    val kept = pictures.mapIndexedNotNull { i, a -> keepSentPicture(ctx, a.base64, i) }
    val msgId = java.util.UUID.randomUUID().toString()
    // Kept until the PC has them, so a retry can still send them.
    keepSentFiles(ctx, msgId, files)
    vm.touchRemote(title)
    // Previews are kept only when some picture could not be kept, and then for every picture, so
    // none goes unshown.
    msgs.add(RemoteMsg(
        role = "user",
        // Documents alone read as their names (see RemoteMsg.typed).
        text = text.ifEmpty { fileRefs(files).joinToString(", ") { "\ud83d\udcc4 " + it.substringAfter('|') } },
        pending = true,
        images = kept,
        previews = if (kept.size == pictures.size) emptyList() else pictures.map { it.preview },
        at = System.currentTimeMillis(),
        sentAt = System.currentTimeMillis(),
        msgId = msgId,
    ).also { it.files = fileRefs(files) })
    saveChat(msgs, scope, store, title)
    busy.value = true
    scope.launch {
        // A failure comes back as a result here instead of ending the coroutine.
        val sent = withContext(Dispatchers.IO) { runCatching { sendMessage(vm, title, text, pictures, pcId, files, msgId) { note.value = it } } }
        if (sent.isSuccess) forgetSentFiles(ctx, msgId)
        sent.onFailure { err ->
            // Mark it failed and give its words back to the box.
            val idx = msgs.indexOfLast { it.pending && it.text == text }
            // The failed entry keeps only its words; its pictures and times are dropped.
            if (idx >= 0) msgs[idx] = RemoteMsg(role = "user", text = text, error = true)
            note.value = err.plainly()
            // The words go back only if the box is still blank, so anything typed since is not
            // overwritten.
            if (input.value.isBlank()) { input.value = text; store.setDraft(title, text) }
        }
        // Cleared after both success and failure, so sending is never left blocked.
        busy.value = false
        saveChat(msgs, scope, store, title)
        // Watch for the reply.
        if (sent.isSuccess) {
            // Only one watcher runs at a time; a new send replaces the old one.
            watching.value?.cancel()
            watching.value = scope.launch {
                watchReply(msgs, working, catching, vm, store, title, loading, pcId, note,
                    lastPcModel, model, scope)
            }
        }
    }
}

private fun readFindAt(findAt: MutableIntState): Int = findAt.intValue
private fun writeFindAt(findAt: MutableIntState, i: Int) { findAt.intValue = i }
private fun readPlaced(placed: MutableState<Boolean>): Boolean = placed.value
private fun writePlaced(placed: MutableState<Boolean>, on: Boolean) { placed.value = on }

private fun shareImage(ctx: Context, picture: ImageBitmap) = runCatching { Images.share(ctx, Images.toBase64(picture)) }.let {}
private fun forwardPicture(vm: ChatViewModel, picture: ImageBitmap, viewing: MutableState<ImageBitmap?>) {
    // Close the viewer before offering the picture on.
    viewing.value = null
    vm.forwardPick = Forward("", listOf(Attachment(Images.toBase64(picture), picture)))
}
private fun saveImage(ctx: Context, picture: ImageBitmap): Boolean = Images.saveToDownloads(ctx, Images.toBase64(picture))

private fun chooseOption(
    option: String, asking: MutableState<List<String>>, vm: ChatViewModel, title: String,
    note: MutableState<String>, scope: kotlinx.coroutines.CoroutineScope,
) {
    // The choices are cleared first, so they leave the screen before the answer goes out.
    asking.value = emptyList()
    scope.launch { pressRemote(vm, title, option, note) }
}

private fun pullPc(
    scope: kotlinx.coroutines.CoroutineScope, pulled: MutableState<Boolean>,
    catching: Mutex, vm: ChatViewModel, store: CookieStore, title: String,
    msgs: SnapshotStateList<RemoteMsg>, loading: MutableState<Boolean>, pcId: String,
    note: MutableState<String>, lastPcModel: MutableState<String>,
    model: MutableState<String>,
) {
    // Set before the launch, so the flag is already on when this returns.
    pulled.value = true
    scope.launch { catchUpAndUnpull(catching, vm, store, title, msgs, loading, pcId, note, lastPcModel, model, scope, pulled) }
}

private fun editDraft(store: CookieStore, title: String, input: MutableState<String>, new: String) {
    input.value = new
    store.setDraft(title, new)
}

/** Asks the PC to send the queued [m] at once; once the PC answers, it is no longer queued here. */
private fun sendQueuedNow(scope: CoroutineScope, vm: ChatViewModel, m: RemoteMsg) {
    scope.launch {
        if (withContext(Dispatchers.IO) { sendQueuedNowOnPc(vm.settings, m.msgId) } != null) vm.queuedOnPc.remove(m.msgId)
    }
}

/** Takes the queued [m] back from the PC: it leaves the chat and its words go back into the box. */
private fun cancelQueued(
    scope: CoroutineScope, vm: ChatViewModel, store: CookieStore, title: String,
    msgs: SnapshotStateList<RemoteMsg>, input: MutableState<String>, m: RemoteMsg,
) {
    scope.launch {
        val cancelled = withContext(Dispatchers.IO) { cancelQueuedOnPc(vm.settings, m.msgId) } ?: return@launch
        vm.queuedOnPc.remove(m.msgId)
        // false: the PC had already taken it, so it stays.
        if (!cancelled) return@launch
        msgs.removeAll { it.msgId == m.msgId }
        saveChat(msgs, scope, store, title)
        editDraft(store, title, input, listOf(m.typed(), input.value).filter { it.isNotBlank() }.joinToString(" "))
    }
}

private fun stopRun(
    stopping: Boolean, catching: Mutex, scope: kotlinx.coroutines.CoroutineScope,
    vm: ChatViewModel, title: String, watching: MutableState<Job?>, working: MutableState<Boolean>,
    stoppedAt: MutableLongState,
    store: CookieStore, msgs: SnapshotStateList<RemoteMsg>, loading: MutableState<Boolean>,
    pcId: String, note: MutableState<String>, lastPcModel: MutableState<String>,
    model: MutableState<String>, attached: SnapshotStateList<Attachment>,
    input: MutableState<String>, busy: MutableState<Boolean>, ctx: Context,
    docs: SnapshotStateList<PickedDoc>,
) {
    // When a run is going this stops it; otherwise it sends.
    if (stopping) {
        scope.launch { stopWorkAndCatchUp(vm, title, watching, working, stoppedAt, catching, store, msgs, loading, pcId, note, lastPcModel, model, scope) }
    } else {
        send(attached, store, title, vm, msgs, scope, input, busy, ctx, pcId, note, watching, working, catching, loading, lastPcModel, model, docs)
    }
}


// Icon button for a turn action; the copy action briefly shows a check mark after a click.
@Composable
private fun ClaudeAction(icon: Int, label: String, onClick: () -> Unit) {
    val isCopy = icon == R.drawable.ic_copy
    var justDone by remember { mutableStateOf(false) }
    // Keyed on justDone, so a repeat click while the check shows leaves the key unchanged and does
    // not restart the timer; the icon reverts 1400 ms after the first click.
    LaunchedEffect(justDone) {
        if (justDone) {
            delay(1400)
            justDone = false
        }
    }
    // Keyed on onClick so a new callback replaces the remembered lambda instead of calling a stale
    // one.
    val click: () -> Unit = remember(isCopy, onClick) {
        {
            onClick()
            if (isCopy) justDone = true
        }
    }
    IconButton(onClick = click, modifier = Modifier.size(36.dp)) {
        if (isCopy && justDone) {
            Icon(Icons.Default.Check, contentDescription = "Copied", modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary)
        } else {
            Icon(painterResource(icon), contentDescription = label, modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}


/** Toggle a step's expansion in [open]: collapse it if [showing], otherwise expand it. */
private fun SnapshotStateList<Int>.toggleStepOpen(showing: Boolean, index: Int) {
    if (showing) remove(index) else add(index)
}

/** Renders a diff with +/- lines coloured green/red; other lines use [plain]. */
private fun diffColoured(text: String, plain: androidx.compose.ui.graphics.Color): androidx.compose.ui.text.AnnotatedString {
    val green = androidx.compose.ui.graphics.Color(0xFF4ADE80)
    val red = androidx.compose.ui.graphics.Color(0xFFF87171)
    return buildAnnotatedString {
        // Lines are rejoined with "\n", so "\r\n" endings come out as "\n".
        text.lines().forEachIndexed { i, ln ->
            if (i > 0) append("\n")
            val style = when {
                // Lines starting "+++" or "---" are file headers, not changes, so they keep the
                // plain colour.
                ln.startsWith("+") && !ln.startsWith("+++") ->
                    SpanStyle(color = green, background = green.copy(alpha = 0.12f))
                ln.startsWith("-") && !ln.startsWith("---") ->
                    SpanStyle(color = red, background = red.copy(alpha = 0.12f))
                else -> SpanStyle(color = plain)
            }
            withStyle(style) { append(ln) }
        }
    }
}

/** Group runs of consecutive step/thinking messages into one collapsible [StepRun]. */
private fun stepRows(shown: List<RemoteMsg>): List<Any> {
    val rows = mutableListOf<Any>()
    var pending = mutableListOf<RemoteMsg>()
    // Start a new list rather than clearing it, because the StepRun keeps this list and clearing
    // would empty the stored run.
    fun flush() { if (pending.isNotEmpty()) { rows.add(StepRun(pending)); pending = mutableListOf() } }
    for (m in shown) {
        if (m.role == "step" || m.role == "thinking") pending.add(m) else { flush(); rows.add(m) }
    }
    // Keep a run that ends the list.
    flush()
    return rows
}


// Summary row of a chat's step group: a count of steps and thinking, the latest step line,
// and a toggle that expands the full list of steps.
@Composable
fun ClaudeSteps(run: StepRun) {
    // Keyed on the first step, so the open state survives appended steps but resets when a
    // different group takes this slot. first() and last() throw on an empty list, so a run must
    // hold at least one step.
    val open = remember(run.steps.first()) { mutableStateOf(false) }
    // Counts non-blank lines, not entries: step texts "a\nb" and "c" give 3 steps.
    val count = run.steps.filter { it.role == "step" }.sumOf { it.text.lines().count { l -> l.isNotBlank() } }
    val thought = run.steps.any { it.role == "thinking" }
    val label = buildString {
        if (count > 0) append("$count step${if (count == 1) "" else "s"}")
        // Gives e.g. "2 steps and thinking", or just "thinking" when there are no step lines.
        if (thought) { if (isNotEmpty()) append(" and "); append("thinking") }
    }
    // Empty when the last entry has only blank lines, which hides the preview below.
    val latest = run.steps.last().text.lines().lastOrNull { it.isNotBlank() }.orEmpty().trim()
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable { open.value = !open.value }.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    label, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (!open.value && latest.isNotEmpty()) {
                    Text(
                        latest, fontSize = 12.5.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Text(
                if (open.value) "  ⌄" else "  ›", fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (open.value) {
            Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 2.dp)) {
                run.steps.forEach { ClaudeStep(it) }
            }
        }
    }
}


/** The ⋮ menu of a message you sent. */
@Composable
private fun ClaudeTurnMenuMine(more: MutableState<Boolean>, vm: ChatViewModel, m: RemoteMsg, chat: String, onForward: (RemoteMsg) -> Unit) {
    DropdownMenuItem(text = { Text(tr("Forward to a chat…")) }, onClick = { more.value = false; onForward(m) })
}

/** The ⋮ menu of a reply: answer it with a quote of it, pass it on, or start a chat here from it. */
@Composable
private fun ClaudeTurnMenuOther(more: MutableState<Boolean>, onReply: (RemoteMsg) -> Unit, m: RemoteMsg, onForward: (RemoteMsg) -> Unit, onBranch: (RemoteMsg) -> Unit) {
    DropdownMenuItem(text = { Text(tr("Reply")) }, onClick = { more.value = false; onReply(m) })
    DropdownMenuItem(text = { Text(tr("Forward to a chat…")) }, onClick = { more.value = false; onForward(m) })
    DropdownMenuItem(text = { Text(tr("Branch from here")) }, onClick = { more.value = false; onBranch(m) })
}

/** The search box of "Find in chat": the query, which hit of how many, and the way between them. */
@Composable
private fun FindField(
    query: String, onQuery: (String) -> Unit, count: Int, at: Int,
    onPrev: () -> Unit, onNext: () -> Unit, modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = query, onValueChange = onQuery, modifier = modifier, singleLine = true,
        placeholder = { Text(tr("Search this Chat")) }, shape = RoundedCornerShape(24.dp), colors = findBoxColors(),
        trailingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (query.isNotBlank()) Text(if (count == 0) "0/0" else "${at + 1}/$count", fontSize = 12.sp)
                IconButton(onClick = onPrev, enabled = count > 0) { Icon(Icons.Default.KeyboardArrowUp, tr("Previous match")) }
                IconButton(onClick = onNext, enabled = count > 0) { Icon(Icons.Default.KeyboardArrowDown, tr("Next match")) }
            }
        },
    )
}

/** The chat's menu: rename it on the PC, archive it here, its context and plan usage, auto mode, the
 *  folder Claude works in (Ember CLI PCs), carry it on in another chat, or leave it. */
@Composable
fun ChatMenu(vm: ChatViewModel, key: String, title: String, onRename: (String) -> Unit, onContinue: () -> Unit, onLeave: () -> Unit, onAuto: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    var shown by remember { mutableStateOf("") }
    vm.archiveVersion // read so the archive item follows a change
    val archived = vm.isArchived(key)
    val items = listOfNotNull(
        "Rename" to { shown = "rename" },
        (if (archived) "Bring back" else "Archive") to { vm.archive(key, !archived) },
        "Context window" to { shown = "usage" },
        "Auto mode" to onAuto,
        if (isClaudeCliPc(vm.settings)) "Folder for Claude CLI" to { shown = "folder" } else null,
        "Continue this conversation in another chat" to onContinue,
        "Back to chat list" to onLeave,
    )
    Box {
        IconButton(onClick = { open = true }) { Icon(painterResource(R.drawable.ic_more), "Chat menu") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for ((label, act) in items) DropdownMenuItem(text = { Text(tr(label)) }, onClick = { open = false; act() })
        }
    }
    when (shown) {
        "rename" -> {
            var name by remember { mutableStateOf(title) }
            AlertDialog(
                onDismissRequest = { shown = "" },
                title = { Text(tr("Rename this chat")) },
                text = { OutlinedTextField(name, { name = it }, singleLine = true) },
                confirmButton = { TextButton(enabled = name.isNotBlank(), onClick = { shown = ""; onRename(name) }) { Text(tr("Rename")) } },
                dismissButton = { TextButton(onClick = { shown = "" }) { Text(tr("Cancel")) } },
            )
        }
        "usage" -> ContextPanel(title, "") { shown = "" }
        "folder" -> FolderPicker(vm) { shown = "" }
    }
}

/** Walks the folders of the Ember CLI PC and makes the one shown the folder Claude works in. */
@Composable
private fun FolderPicker(vm: ChatViewModel, onClose: () -> Unit) {
    var at by remember { mutableStateOf<PcFolders?>(null) }
    var problem by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    fun go(path: String) = scope.launch {
        withContext(Dispatchers.IO) { runCatching { fetchPcFolders(vm.settings, path) } }
            .onSuccess { at = it; problem = "" }.onFailure { problem = it.plainly() }
    }
    LaunchedEffect(Unit) { go("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("Folder for Claude CLI")) },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                item { Text(at?.path ?: tr("Pick where to start"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                if (problem.isNotEmpty()) item { Text(problem, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                at?.let { f ->
                    if (f.parent.isNotBlank()) item { ForwardRow(tr("  Up")) { go(f.parent) } }
                    if (f.folders.isEmpty()) item { Text(tr("No folders in here"), fontSize = 13.sp) }
                    items(f.folders) { ForwardRow((if (it.path == f.chosen) "\u2713 " else "") + it.name) { go(it.path) } }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = at != null, onClick = {
                val path = at?.path ?: return@TextButton
                scope.launch {
                    withContext(Dispatchers.IO) { runCatching { choosePcFolder(vm.settings, path) } }
                        .onSuccess { onClose() }.onFailure { problem = it.message ?: tr("Couldn't set the folder") }
                }
            }) { Text(tr("Use this folder")) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Cancel")) } },
    )
}

/** Loads a picture off the main thread on first view, reserving space so the chat never jumps. */
@Composable
private fun ClaudePicture(
  vm: ChatViewModel,
  name: String,
  chat: String,
  onOpen: (androidx.compose.ui.graphics.ImageBitmap) -> Unit = {},
) {
  // Keyed on name, so a new picture starts from the placeholder.
  var pic by remember(name) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
  val ctx = androidx.compose.ui.platform.LocalContext.current
  androidx.compose.runtime.LaunchedEffect(name) {
    pic = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
      loadPicture(name, ctx, vm, chat)
    }
  }
  // A local copy lets the null check smart-cast the delegated state.
  val shown = pic
  if (shown == null) {
    // Reserve roughly the picture's space while it loads - the
    // chat must not jump.
    Box(
      Modifier.size(120.dp).padding(bottom = 4.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant),
    )
  } else {
    Image(
      bitmap = shown,
      contentDescription = "Picture from your PC — tap to see it full screen",
      modifier = Modifier.padding(bottom = 6.dp).widthIn(max = 320.dp)
        .clip(RoundedCornerShape(12.dp))
        .clickable { onOpen(shown) },
    )
  }
}

/** Folder in filesDir where pictures are kept on disk. */
private fun keptDir(ctx: android.content.Context) =
  File(ctx.filesDir, "remote-pictures").apply { mkdirs() }

/** Writes a sent picture into the kept folder; returns its "kept:" name, or null if that fails. */
internal fun keepSentPicture(ctx: android.content.Context, base64: String, index: Int): String? {
  // Bad base64 or a failed write gives null.
  return runCatching {
    // The index keeps names distinct when several pictures are kept in the same millisecond.
    val name = "sent-${System.currentTimeMillis()}-$index.jpg"
    File(keptDir(ctx), name).writeBytes(android.util.Base64.decode(base64, android.util.Base64.DEFAULT))
    "$KEPT_PREFIX$name"
  }.getOrNull()
}

/**
 * Only the last path segment is used, so the lookup stays inside the kept folder. Returns null if
 * the file is missing or does not decode.
 */
internal fun keptPicture(ctx: android.content.Context, name: String): androidx.compose.ui.graphics.ImageBitmap? =
  BitmapFactory.decodeFile(File(keptDir(ctx), name.removePrefix(KEPT_PREFIX).substringAfterLast('/')).path)
    ?.asImageBitmap()



/** Pull only what this chat has not seen yet and append it, or the whole
 *  history when [fresh] is set. Serialised through [mutex] so that concurrent
 *  catch-ups do not interleave their writes. */
suspend fun catchUp(
    mutex: Mutex, vm: ChatViewModel, store: CookieStore, title: String,
    msgs: SnapshotStateList<RemoteMsg>, loading: MutableState<Boolean>, pcId: String?,
    note: MutableState<String>, lastPcModel: MutableState<String>,
    modelHint: MutableState<String>,
    scope: CoroutineScope, fresh: Boolean
): Unit = mutex.withLock {
    val show = vm.settings.remoteShowSteps
    // The synced count is kept per title and per steps setting, so each view resumes from its own
    // offset. With none stored for this setting, the whole history is fetched afresh.
    val whole = fresh || store.synced(title, show) < 0
    val after = if (whole) 0 else store.synced(title, show)
    loading.value = true
    val res = withContext(Dispatchers.IO) {
        runCatching { fetchHistory(vm.settings, title, after, pcId.orEmpty()) }
    }
    // Cleared before the result is checked, so a failed fetch also stops the spinner.
    loading.value = false
    res.exceptionOrNull()?.let { e -> note.value = e.plainly() }
    res.getOrNull()?.let { (list, total) ->
        note.value = ""
        // Own sends the PC may not have yet are kept aside, and come back after its history
        // unless it has them.
        val own = if (whole) msgs.filter { it.role == "user" && (it.pending || it.error) }.also { msgs.clear() } else emptyList()
        for (m in list) {
            if (m.role == "user") {
                // The history may carry the line we echoed on send - the same
                // words, matched as words - in which case the history's copy
                // replaces ours, but the attached images are carried over when
                // the history's copy has none.
                val mine = msgs.indexOfLast {
                    (it.pending || it.error) && sameWords(it.text, m.text)
                }
                if (mine >= 0) {
                    val ours = msgs[mine]
                    msgs[mine] = if (m.images.isEmpty() && ours.images.isNotEmpty())
                        RemoteMsg(
                            m.role, m.text, m.error, m.pending, ours.images,
                            sentAt = m.sentAt, sent = m.sent, details = m.details,
                            sizes = m.sizes, at = m.at
                        )
                    else m
                    // The replaced echo stands for this history entry, so it is not added again.
                    continue
                }
            }
            msgs.add(m)
        }
        msgs.addAll(own.filter { o -> list.none { it.role == "user" && sameWords(it.text, o.text) } })
        // A send still pending after two minutes is no longer in flight: it
        // stops spinning and is shown as failed.
        val now = System.currentTimeMillis()
        for (i in msgs.indices) {
            val m = msgs[i]
            // A zero sentAt never times out.
            if (m.role == "user" && m.pending && m.sentAt > 0 && now - m.sentAt > 120_000)
                msgs[i] = RemoteMsg("user", m.text, true, images = m.images, sentAt = m.sentAt, at = m.at)
        }
        // Only an incremental pull that brought something marks the chat as touched.
        if (!whole && list.isNotEmpty()) vm.touchRemote(title)
        // Storing the reported total makes the next catch-up fetch only what comes after it.
        store.setSynced(title, show, total)
        // What the session runs now. With nothing reported, the last shown
        // model is kept.
        val seen = pcModels[title]
        if (seen != null && seen != lastPcModel.value) {
            lastPcModel.value = seen
            modelHint.value = seen
        }
        saveChat(msgs, scope, store, title)
    }
}

    // Copies the list here, before switching to IO, so the background write gets a fixed snapshot
    // rather than the state list the UI keeps changing. Saved under the chat title.
fun saveChat(msgs: SnapshotStateList<RemoteMsg>, scope: CoroutineScope, store: CookieStore, title: String) { val s = msgs.toList(); scope.launch(Dispatchers.IO) { store.setMessages(title, s) } }

private fun speechResultHandler(
    store: CookieStore, title: String, input: MutableState<String>,
    r: ActivityResult
) {
    // Only the first recognition alternative is used, and blank speech is ignored.
    val said = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        ?.firstOrNull()?.takeIf { it.isNotBlank() }
    if (said != null) {
        // Speech is appended after a space to any existing text, and the draft is saved.
        input.value = if (input.value.isBlank()) said else "${input.value} $said"
        store.setDraft(title, input.value)
    }
}


// Part of the chat screen's top-level functions. This section draws one message bubble,
// with its pictures, text, status line and action row.
@Composable
fun ClaudeTurn(
    vm: ChatViewModel, m: RemoteMsg, chat: String,
    onRetry: (String) -> Unit = {}, onOpen: (ImageBitmap) -> Unit = {},
    onForward: (RemoteMsg) -> Unit = {}, onReply: (RemoteMsg) -> Unit = {},
    query: String = "",
    pcId: String = "", onSendNow: (RemoteMsg) -> Unit = {}, onCancelQueued: (RemoteMsg) -> Unit = {},
    onBranch: (RemoteMsg) -> Unit = {},
) {
    // Step and thinking entries are drawn by ClaudeStep alone and return early, so they never get
    // a bubble, status line or action row.
    if (m.role == "step" || m.role == "thinking") { ClaudeStep(m); return }
    val mine = m.role == "user"
    // When set, the send time is shown next to the message's actions.
    val showTime = remember(m.text, m.at) { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Own bubbles are capped at 85% of the row, so on a 400dp-wide screen they are at most
        // 340dp wide.
        val bubbleMax = maxWidth * 0.85f
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
        ) {
            // Own messages are capped and outlined. Other messages span the full width with no
            // border. While a send is pending, the outline is drawn at 45% opacity.
            Box(
                modifier = (if (mine) Modifier.widthIn(max = bubbleMax) else Modifier.fillMaxWidth())
                    .background(Color.Transparent, RoundedCornerShape(16.dp))
                    .then(if (mine) Modifier.border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = if (m.pending) .45f else 1f),
                        RoundedCornerShape(16.dp)) else Modifier)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column {
                    // Local preview bitmaps come before named images, and tapping one opens that
                    // same bitmap.
                    m.previews.forEach { bmp ->
                        Image(bmp, "Picture you sent — tap to see it full screen", Modifier.padding(bottom = 6.dp).widthIn(max = 320.dp).clip(RoundedCornerShape(12.dp)).clickable { onOpen(bmp) })
                    }
                    // Files the PC made that are not pictures come as a card to download them.
                    m.images.forEach { img -> if (isPictureFile(img)) ClaudePicture(vm, img, chat, onOpen) else PcFileCard(vm, img, chat) }
                    // An image-only message draws no text block.
                    if (m.text.isNotEmpty()) SelectionContainer { ClaudeTurnSelectable(m, showTime, query) }
                }
            }
            // Own messages carry their actions and a status line below the bubble.
            // A failed send shows a retry button.
            if (mine) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // A failed send offers only a retry of the same text. Copy, the menu and
                    // read-aloud stay hidden until the message is no longer pending or failed.
                    if (m.error) {
                        TextButton(onClick = { onRetry(m.text) }) { androidx.compose.material3.Icon(painterResource(R.drawable.ic_update), "Send again", Modifier.size(18.dp)) }
                    } else if (!m.pending && m.text.isNotBlank()) {
                        val ctx = LocalContext.current
                        // Keyed on the text, so the menu closes if the message text changes.
                        val more = remember(m.text) { mutableStateOf(false) }
                        ClaudeAction(R.drawable.ic_update, "Say it again") { onRetry(m.text) }
                        ClaudeAction(R.drawable.ic_copy, "Copy") { (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Message", m.text)) }
                        Box(contentAlignment = Alignment.TopStart) {
                            ClaudeAction(R.drawable.ic_more, "More") { more.value = true }
                            DropdownMenu(expanded = more.value, onDismissRequest = { more.value = false }) {
                                ClaudeTurnMenuMine(more, vm, m, chat, onForward)
                            }
                        }
                        // The user's own message can be read aloud too
                        val readingMine = isReading("mine" + m.text.hashCode())
                        ClaudeAction(if (readingMine) R.drawable.ic_stop else R.drawable.ic_volume, if (readingMine) "Stop reading" else "Read aloud") {
                            readAloud(ctx, "mine" + m.text.hashCode(), m.text)
                        }
                    }
                    // The time is added only when the message has a positive timestamp, did not
                    // fail, and showTime is set.
                    val sent = when {
                        m.at > 0 && !m.error && showTime.value ->
                            saidWhen(m.at) + " · "
                        else -> ""
                    }
                    // Order matters: an error wins over queued and pending, and a slow link changes the
                    // pending wording. Anything neither failed nor pending is reported as seen.
                    val queued = m.msgId.isNotBlank() && m.msgId in vm.queuedOnPc
                    val body = when {
                        m.error -> "Not sent"
                        queued -> tr(if (pcId.startsWith("cursor:")) "Queued while Cursor works" else "Queued while Claude works")
                        m.pending && PcLink.slow -> "Bad connection — please be patient"
                        m.pending -> "Sending…"
                        else -> "✓✓ Seen on your PC"
                    }
                    Text(
                        sent + body,
                        Modifier.padding(end = 4.dp, top = 2.dp),
                        color = if (m.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp)
                    if (queued && !m.error) {
                        TextButton(onClick = { onSendNow(m) }) { Text(tr("Send now"), fontSize = 11.sp) }
                        TextButton(onClick = { onCancelQueued(m) }) { Text(tr("Cancel"), fontSize = 11.sp) }
                    }
                }
            } else if ((m.text.isNotBlank() || m.images.isNotEmpty())) {
                val ctx = LocalContext.current
                // Must match the key passed to readAloud below, or the icon will not toggle to
                // stop.
                val reading = isReading(m.text.hashCode().toString())
                // Keyed on the text, so the menu closes if the reply text changes.
                val more = remember(m.text) { mutableStateOf(false) }
                // Action row: share · copy · ⋮ menu · (time) · read aloud.
                Row(
                    Modifier.fillMaxWidth().padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    ClaudeAction(R.drawable.ic_share, "Share") {
                        // Only the text goes into the share intent, and pictures are not attached.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, m.text)
                        ctx.startActivity(Intent.createChooser(send, "Share reply"))
                    }
                    ClaudeAction(R.drawable.ic_copy, "Copy") { (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Reply", m.text)) }
                    // ⋮ opens the message menu
                    Box(contentAlignment = Alignment.TopStart) {
                        ClaudeAction(R.drawable.ic_more, "More") { more.value = true }
                        DropdownMenu(expanded = more.value, onDismissRequest = { more.value = false }) {
                            ClaudeTurnMenuOther(more, onReply, m, onForward, onBranch)
                        }
                    }
                    // Takes up the leftover width, pushing the time and the read-aloud button to
                    // the far end of the row.
                    Spacer(Modifier.weight(1f))
                    if (m.at > 0 && showTime.value) Text(
                        saidWhen(m.at),
                        Modifier.padding(end = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    ClaudeAction(if (reading) R.drawable.ic_stop else R.drawable.ic_volume, if (reading) "Stop reading" else "Read aloud") {
                        readAloud(ctx, m.text.hashCode().toString(), m.text)
                    }
                }
            }
        }
    }
}

// Selectable message text.
@androidx.compose.runtime.Composable
private fun ClaudeTurnSelectable(m: RemoteMsg, showTime: MutableState<Boolean>, query: String) {
    ClaudeTurnReply(m.role == "user", m, query, m.images.isNotEmpty() || m.previews.isNotEmpty(), showTime)
}


/** One line per step plus, if it has detail, an arrow you tap to expand that detail.
 *  Thinking is shown whole as a single selectable block. */
@Composable
private fun ClaudeStep(m: RemoteMsg) {
    // Blank lines are dropped first, so index i counts only the non-blank lines, and details and
    // sizes must line up with that count.
    val lines = m.text.lines().filter { it.isNotBlank() }
    // Indices of the lines whose detail is expanded; reset when the text changes.
    val open = remember(m.text) { mutableStateListOf<Int>() }
    if (m.role == "thinking") {
        // Thinking text, shown whole and selectable.
        SelectionContainer {
            Text(
                m.text.trim(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.5.sp, fontStyle = FontStyle.Italic,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            )
        }
        return
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        lines.forEachIndexed { i, line ->
            val detail = m.details.getOrNull(i)?.trim().orEmpty()
            // A missing size becomes empty, so no size is drawn.
            val size = m.sizes.getOrNull(i).orEmpty()
            val expanded = i in open
            // Every row toggles, even one with no detail: expanding it also shows the full line
            // instead of one ellipsized line.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { if (expanded) open.remove(i) else open.add(i) }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    line,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.5.sp,
                    maxLines = if (expanded) Int.MAX_VALUE else 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (size.isNotEmpty()) {
                    // First part of the size in green, the rest (if any) in red.
                    Text(" ${size.substringBefore(" ")}", color = Color(0xFF4ADE80), fontSize = 12.sp)
                    // With no space the default "" means only the green part shows. For "a b c",
                    // green gets "a" and red gets "b c".
                    size.substringAfter(" ", "").takeIf { it.isNotEmpty() }?.let {
                        Text(" $it", color = Color(0xFFF87171), fontSize = 12.sp)
                    }
                }
                if (detail.isNotEmpty()) Text(
                    if (expanded) "  ⌄" else "  ›",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            if (expanded && detail.isNotEmpty()) SelectionContainer {
                androidx.compose.material3.Text(
                    diffColoured(detail, MaterialTheme.colorScheme.onSurfaceVariant),
                    fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, bottom = 4.dp),
                )
            }
        }
    }
}


/**
 * Calls [onTap] for a plain tap that no other handler has consumed. The gesture
 * claims no pointer, so taps, long-presses and scrolling reach the content below.
 */
internal fun Modifier.tapForTime(onTap: () -> Unit): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        // Tracks the down even if a child already consumed it, so this runs alongside other
        // handlers.
        val down = awaitFirstDown(requireUnconsumed = false)
        val touchSlop = viewConfiguration.touchSlop
        val start = down.position
        var tap = true
        do {
            // Reads on the Initial pass and consumes nothing, so children still get every event.
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
            // Moving past touch slop from the down point means a drag or scroll, not a tap.
            if (ch.isConsumed || (ch.position - start).getDistance() > touchSlop) { tap = false; break }
        } while (ev.changes.any { it.pressed })
        if (tap) onTap()
    }
}
