/*
 * Draws one chat on this phone and routes each action in it to the ChatViewModel. Remembered local
 * flags decide which overlay is up: the agents panel, the More menu, the Plus sheet and the
 * bring-in dialog. The gallery and the picture viewer instead replace the whole screen by
 * returning early. The activity-result launchers and effects come before those returns, so they
 * are composed on every pass. The effects keep the list on the newest or searched message and move
 * forwarded text and pictures into the draft. ConversationLoop ties dictation and reading aloud to
 * the draft and to send.
 */
package com.pelnono.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.CallMerge
import androidx.compose.material.icons.automirrored.outlined.CallSplit
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Forward
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * The chat on this phone: its messages, the composer bound to the view model's draft, the model
 * picker, the Plus sheet for attachments, the voice bar and the chat's dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    vm: ChatViewModel,
    showMenu: Boolean,
    onMenu: () -> Unit,
    onSettings: () -> Unit,
    onSearch: () -> Unit,
    onPcChats: () -> Unit,
) {
    val ctx = LocalContext.current
    // An empty choices list means no agent is set up; the title then reads "Models" and the
    // add-agent line shows.
    val choices = vm.modelChoices()
    // This one list state is shared by the LazyColumn, the scroll effect and ChatScrollbar, so all
    // three see the same position.
    val list = rememberLazyListState()
    // plus, picking and more open the Plus sheet, the agents panel and the More menu; each one
    // closes by being set back to false.
    var plus by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }
    var gallery by remember { mutableStateOf(false) }
    // galleryAt starts at -1. It is passed to ChatGalleryContent as a state object along with
    // galleryOpened, so the gallery can change both, and their values outlast the gallery being
    // closed.
    val galleryAt = remember { mutableIntStateOf(-1) }
    val galleryOpened = remember { mutableStateOf<ImageBitmap?>(null) }
    // cameraUri remembers the file the camera writes to, because the TakePicture result only
    // reports success, not where the picture went.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // A camera problem here takes priority over vm.attachError in the red note above the composer.
    var cameraNote by remember { mutableStateOf("") }
    // A non-null viewing replaces the whole chat with a full-screen picture.
    var viewing by remember { mutableStateOf<Attachment?>(null) }
    var bringing by remember { mutableStateOf(false) }

    // A cancelled or failed capture returns false, so nothing is attached and the empty file is
    // left alone.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> if (ok) cameraUri?.let(vm::attach) }
    // The three lambdas record the new file, clear the old note and launch TakePicture; make that
    // file through Images.newCameraUri; and put any problem into cameraNote.
    val camera = rememberCameraOpener({ cameraUri = it; cameraNote = ""; takePhoto.launch(it) }, { Images.newCameraUri(ctx) }, { cameraNote = it })
    // The picker caps a pick at four items; each returned uri is attached in order, and an empty
    // pick attaches nothing.
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(4)) { it.forEach(vm::attach) }
    // A cancelled document picker comes back without data, so the null chain attaches nothing.
    val files = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r -> r.data?.data?.let { vm.attachFile(ctx, it) } }
    val video = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { u -> u?.let { vm.attachVideo(ctx, it) } }
    // Dictation starts only once the permission is granted; a refusal leaves everything as it was.
    val hear = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok -> if (ok) Dictation.start(ctx) }
    // Dictation needs the microphone; it is asked for on the first press.
    val listen = {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) Dictation.start(ctx)
        else hear.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Step lines are skipped, so this is the newest real answer, or null before the first one.
    val lastReply = { vm.messages.lastOrNull { it.role == "assistant" && !it.isStep } }
    // vm.send gets the draft before it is cleared, since reading chatDraft afterwards would send
    // an empty message. The previous reply's text is also taken before sending, so
    // Conversation.sent sees what was there before the new reply.
    fun send() {
        val before = lastReply()?.text.orEmpty()
        vm.send(vm.chatDraft)
        vm.chatDraft = ""
        if (Conversation.on) Conversation.sent(before)
    }

    // The PC's chats are fetched as the chat shows, for the menu and search.
    LaunchedEffect(Unit) { onPcChats() }
    // The newest message comes into view as it arrives, or the one a search asked for.
    LaunchedEffect(vm.messages.size, vm.scrollTarget) {
        // Falls back to the last index when scrollTarget is null or no longer matches a message.
        // For example, five messages and no target give index 4. An empty chat gives -1, which the
        // next line skips.
        val at = vm.messages.indexOfFirst { it.id == vm.scrollTarget }.takeIf { it >= 0 } ?: vm.messages.lastIndex
        if (at >= 0) list.scrollToItem(at)
    }
    // Something forwarded to this chat lands in the composer, its pictures with the next message.
    LaunchedEffect(vm.landing, vm.currentChatId) {
        // Keyed on currentChatId as well, so a forward meant for another chat lands once the user
        // opens that chat.
        val f = vm.landing ?: return@LaunchedEffect
        // && binds tighter than ||, so the forward is skipped when it is bound for the PC, or when
        // it names a different chat. A blank toChat counts as this chat.
        if (f.toPc.isNotBlank() || f.toChat.isNotBlank() && f.toChat != vm.currentChatId) return@LaunchedEffect
        // A draft "hi" and forwarded "note" become "hi\n\nnote"; a blank draft is simply replaced.
        vm.chatDraft = if (vm.chatDraft.isBlank()) f.text else vm.chatDraft + "\n\n" + f.text
        vm.pending.addAll(f.pictures)
        // Clearing landing reruns this effect, which then returns at once; without it, the
        // pictures would be added again on the next key change.
        vm.landing = null
    }

    // Dictated words go into the composer; in a live conversation the loop also reads replies aloud.
    ConversationLoop(
        ctx, replying = vm.busy,
        lastReply = { lastReply()?.let { it.id to it.text } },
        newReplies = { vm.messages.filter { it.role == "assistant" && !it.isStep && !it.error }.map { Triple(it.id, it.text, replyName(it.model)) } },
        onWords = { w -> vm.chatDraft = (vm.chatDraft + " " + w).trim() },
        onSend = { send() },
        text = { vm.chatDraft }, setText = { vm.chatDraft = it },
        listen = { Dictation.start(ctx) },
    )

    // Pictures are gathered from every message in order, so gallery index i maps straight to
    // pics[i].
    if (gallery) {
        val pics = vm.messages.flatMap { it.attachments }
        ChatGalleryContent({ i -> pics.getOrNull(i)?.preview }, pics.size, ctx, { gallery = false }, vm, galleryAt, galleryOpened) { i, mod, open ->
            Image(pics[i].preview, null, mod.aspectRatio(1f).clip(RoundedCornerShape(8.dp)).clickable { open(pics[i].preview) }, contentScale = ContentScale.Crop)
        }()
        // While the gallery shows, the chat, its sheets and its dialogs are not composed, but the
        // effects above keep running.
        return
    }
    // A picture tapped in a reply fills the screen, as in a chat on the PC.
    viewing?.let { a ->
        ImageViewer(
            a.preview,
            { runCatching { Images.share(ctx, a.base64) } },
            { Images.saveToDownloads(ctx, a.base64) },
            bytes = { runCatching { Base64.decode(a.base64, Base64.DEFAULT) }.getOrNull() },
            onForward = { viewing = null; vm.forwardPick = Forward("", listOf(a)) },
            onClose = { viewing = null },
        )
        // Forwarding from the viewer closes it first, then hands forwardPick a blank text with
        // just this one picture.
        return
    }

    // The Box lets the live conversation screen cover the whole column when it appears.
    Box(Modifier.fillMaxSize()) {
        // imePadding lifts the composer above the keyboard.
        Column(Modifier.fillMaxSize().imePadding()) {
            TopAppBar(
                title = {
                    // The model the next message goes to, and the way to pick another.
                    Box {
                        // Tapping the title opens the agents panel. The title names the active
                        // model only once at least one choice exists.
                        Row(Modifier.clip14().clickable { picking = true }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(if (choices.isEmpty()) tr("Models") else replyName(vm.activeModel), fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Icon(Icons.Filled.ArrowDropDown, tr("Choose who answers"))
                        }
                        // The panel's add action closes it and then opens Settings.
                        if (picking) ChatAgentsPanel(vm, choices, { picking = false }, { picking = false; onSettings() })
                    }
                },
                navigationIcon = { if (showMenu) IconButton(onClick = onMenu) { Icon(painterResource(R.drawable.ic_menu), tr("Menu")) } },
                actions = {
                    IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, tr("Search chats")) }
                    Box {
                        IconButton(onClick = { more = true }) { Icon(painterResource(R.drawable.ic_more), tr("More")) }
                        // Each menu item closes the menu before acting, so it isn't left open
                        // behind the next screen.
                        DropdownMenu(more, { more = false }) {
                            DropdownMenuItem(text = { Text(tr("New chat")) }, onClick = { more = false; vm.newChat() })
                            DropdownMenuItem(text = { Text(tr("Gallery")) }, onClick = { more = false; gallery = true })
                            DropdownMenuItem(text = { Text(tr("Auto-continue")) }, onClick = { more = false; vm.autoPanelOpen = true })
                            DropdownMenuItem(text = { Text(tr("Settings")) }, onClick = { more = false; onSettings() })
                        }
                    }
                },
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
            // Shown only while no agent is set up; the whole line opens Settings.
            if (choices.isEmpty()) Text(
                tr("No AI agent connected yet - tap here to add one"),
                Modifier.fillMaxWidth().clickable(onClick = onSettings).padding(16.dp),
                color = MaterialTheme.colorScheme.primary, fontSize = 15.sp,
            )
            // A chat here linked to a chat on the PC loads that chat's history on Sync.
            if (vm.claudeOnPc().isNotBlank()) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // A non-blank claudeOnPc means this chat is linked to a PC chat. The note switches
                // to "Syncing…" while pcSyncing, and the button below is disabled then, so a
                // second reload can't start meanwhile.
                Text(tr(if (vm.pcSyncing) "Syncing…" else "Tap Sync to load this chat's history from your PC. Messages you send here go to this chat in Claude Desktop."),
                    Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                TextButton(onClick = vm::reloadPcChat, enabled = !vm.pcSyncing) { Text(tr("Sync")) }
            }
            // weight(1f) gives the messages the height left between the top bar and the rows
            // below. The scrollbar is drawn over the list in the same Box.
            Box(Modifier.weight(1f)) {
                LazyColumn(Modifier.fillMaxSize(), list, PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keys by message id keep each row bound to its message as messages are added;
                    // ids must be unique within the chat.
                    items(vm.messages, key = { it.id }) { m -> ChatLine(m, vm) { viewing = it } }
                }
                ChatScrollbar(list)
            }
            // Messages sent while a reply runs wait here, muted, until they go out in turn.
            vm.queued.forEach { q ->
                Text(q.text, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = androidx.compose.ui.text.style.TextAlign.End)
            }
            // These four draw their own strips between the messages and the composer, in this
            // order.
            PhoneAutoContinue(vm)
            CopyPileChip()
            VoiceBar()
            TranscribeNote()
            // cameraNote wins, and vm.attachError shows only while there is no camera note.
            val note = cameraNote.ifEmpty { vm.attachError }
            if (note.isNotEmpty()) Text(note, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            // What goes with the next message; a tap takes a picture back off.
            if (vm.hasAttachments) Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a waiting picture removes it from vm.pending; waiting files are only
                // listed by name and have no tap.
                vm.pending.forEach { a -> Image(a.preview, tr("Attached picture"), Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).clickable { vm.pending.remove(a) }, contentScale = ContentScale.Crop) }
                vm.pendingFiles.forEach { d -> Text("📄 " + d.name, fontSize = 13.sp) }
            }
            // Suggested replies; a tap puts one in the box.
            if (vm.suggestions.isNotEmpty()) Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip replaces the draft rather than adding to it. weight with fill = false
                // lets the chips share the row and shrinks long ones to an ellipsis.
                vm.suggestions.forEach { s -> SuggestionChip({ vm.chatDraft = s }, { Text(s, maxLines = 1, overflow = TextOverflow.Ellipsis) }, Modifier.weight(1f, fill = false)) }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { plus = true }) { Icon(painterResource(R.drawable.ic_plus), tr("Add")) }
                // The field grows to at most six lines and then scrolls. Every keystroke writes
                // straight into vm.chatDraft, which is the same draft send and dictation use.
                OutlinedTextField(
                    value = vm.chatDraft, onValueChange = { vm.chatDraft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(tr(if (vm.imageMode) "Describe the image…" else "Message")) },
                    // In a live conversation the words are spoken, not shown.
                    visualTransformation = if (Conversation.on) LiveHidden else VisualTransformation.None,
                    trailingIcon = {
                        IconButton(onClick = { if (Dictation.on) Dictation.stop() else listen() }) {
                            // The mic toggles dictation; listen asks for the microphone the first
                            // time. Its tint turns primary while dictation is on.
                            Icon(painterResource(R.drawable.ic_mic), tr(if (Dictation.on) "Stop" else "Speak"),
                                tint = if (Dictation.on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    },
                    maxLines = 6, shape = RoundedCornerShape(24.dp),
                )
                // While a reply runs Stop stays, and a typed message can still be sent: it waits its turn.
                if (vm.busy) IconButton(onClick = vm::stopReply) {
                    // The Stop label differs for models whose id contains "claude-cli/"; the
                    // action is vm.stopReply either way.
                    Icon(painterResource(R.drawable.ic_stop), tr(if (vm.activeModel.contains("claude-cli/")) "Stop agent tool calls" else "Stop"), tint = MaterialTheme.colorScheme.primary)
                }
                when {
                    // With an empty draft and nothing attached, the talk button shows only when no
                    // reply is running, so a busy chat shows just Stop. Talk begins the
                    // conversation and then starts listening. Any text or attachment swaps it for
                    // Send, even while busy.
                    vm.chatDraft.isBlank() && !vm.hasAttachments -> if (!vm.busy) IconButton(onClick = { Conversation.begin(); listen() }) {
                        Icon(painterResource(R.drawable.ic_volume), tr("Talk with the agent"), tint = MaterialTheme.colorScheme.primary)
                    }
                    else -> IconButton(onClick = { send() }) { Icon(Icons.AutoMirrored.Filled.Send, tr("Send"), tint = MaterialTheme.colorScheme.primary) }
                }
            }
        }
        // The live screen appears and leaves with Conversation.on, above the whole chat column.
        AnimatedVisibility(Conversation.on, content = LiveScreenAnimatedContent)
    }

    // The first row's label follows imageMode, and its tap flips it. onVideo is passed as null
    // when vm.canHandOver() is false.
    if (plus) PlusSheet(
        vm, onDismiss = { plus = false }, onCamera = camera,
        onPhotos = { photos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        onFiles = { files.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")) },
        rows = listOf(PlusRow(tr(if (vm.imageMode) "Back to chat" else "Create image"), R.drawable.ic_flame) { vm.imageMode = !vm.imageMode },
            PlusRow(tr("Bring in another chat…"), vector = Icons.AutoMirrored.Outlined.CallMerge) { bringing = true }),
        // A video goes to the linked PC, which writes out what is said in it for the agents.
        onVideo = if (vm.canHandOver()) { { video.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) } } else null,
    )
    // A local chat is brought in by its id, a PC chat by its title and id; both close the dialog
    // first.
    if (bringing) ForwardDialog(vm, onChat = { id -> bringing = false; vm.bringInChat(id, null) },
        onPcChat = { t, id -> bringing = false; vm.bringInChat(null, t, id) }, onClose = { bringing = false }, title = tr("Bring in a chat"))
    TypedCallDialog()
    NeedVoiceDialog(vm)
}

/** One message: a model marker, a step line (with its plan), the user's bubble or a reply. */
@Composable
private fun ChatLine(m: UiMsg, vm: ChatViewModel, onOpen: (Attachment) -> Unit) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    when {
        // A marker beginning "Switched to " is rebuilt from the translated prefix and the model's
        // reply name. Any other marker shows its text, unless that text equals the model id, which
        // shows the reply name instead.
        m.isMarker -> Text(
            if (m.text.startsWith("Switched to ")) tr("Switched to ") + replyName(m.model) else m.text.takeIf { it != m.model } ?: replyName(m.model),
            Modifier.fillMaxWidth(), color = muted, fontSize = 12.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        // A step shows at most three lines; when latestPlan finds no plan in its details, no plan
        // list is drawn.
        m.isStep -> Column {
            Text(m.text, color = muted, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            latestPlan(m.details)?.let { PlanList(it) }
        }
        // The user's messages align right, with their pictures above the text. The bubble is drawn
        // only for non-blank text, so a picture-only message gets no empty bubble.
        m.role == "user" -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
            m.attachments.forEach { Image(it.preview, tr("Picture you sent"), Modifier.widthIn(max = 220.dp).clip(RoundedCornerShape(12.dp))) }
            if (m.text.isNotBlank()) Box(Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(18.dp)).background(Appearance.card).padding(12.dp)) {
                ReplyWithCode(m.text) { Text(it, color = Appearance.bubbleInk, fontSize = 17.sp) }
            }
        }
        else -> Column {
            Text(replyName(m.model), color = muted, fontSize = 12.sp)
            // MakingPicture shows while m.making is set, above whatever text has come so far.
            if (m.making) MakingPicture()
            // Only reply pictures open full screen: onOpen sets viewing in ChatScreen, which then
            // returns early into the viewer.
            m.attachments.forEach { a -> Image(a.preview, tr("Picture — tap to view full screen"), Modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(12.dp)).clickable { onOpen(a) }) }
            ReplyWithCode(m.text) { Text(it, color = if (m.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface, fontSize = 17.sp) }
            if (m.status.isNotEmpty()) Text(m.status, color = muted, fontSize = 13.sp)
            // Copy, share, forward, branch and read-aloud appear only on a non-blank reply that
            // isn't an error.
            if (m.text.isNotBlank() && !m.error) Row {
                CopyAction(m.id, m.text)
                val ctx = LocalContext.current
                IconButton(onClick = { shareText(ctx, m.text) }, Modifier.size(36.dp)) {
                    Icon(painterResource(R.drawable.ic_share), tr("Share"), Modifier.size(18.dp), tint = muted)
                }
                // Forwarding passes the reply's text together with its pictures.
                IconButton(onClick = { vm.forwardPick = Forward(m.text, m.attachments) }, Modifier.size(36.dp)) {
                    Icon(Icons.Outlined.Forward, tr("Forward to a chat"), Modifier.size(18.dp), tint = muted)
                }
                IconButton(onClick = { vm.branchFrom(m) }, Modifier.size(36.dp)) {
                    Icon(Icons.AutoMirrored.Outlined.CallSplit, tr("Branch into new chat"), Modifier.size(18.dp), tint = muted)
                }
                IconButton(onClick = { Speaker.speak(m.id, m.text, m.model) }, Modifier.size(36.dp)) {
                    Icon(painterResource(R.drawable.ic_volume), tr("Read aloud"), Modifier.size(18.dp), tint = muted)
                }
            }
            // Notices get no sources line, just as errors and blank replies don't.
            if (m.text.isNotBlank() && !m.error && !m.notice) ReplySources(m) { vm.searchAgain(m) }
        }
    }
}

/** A searched reply's sources, folded under "Sources (n) ▾", each title opening its page; a reply
 *  that wasn't searched offers a small "Search the web" link instead. */
@Composable
private fun ReplySources(m: UiMsg, onSearchAgain: () -> Unit) {
    val ctx = LocalContext.current
    val link = MaterialTheme.colorScheme.primary
    // With sources, the label toggles m.showSources; for example three sources read "Sources (3)
    // ▾" through the translated %s pattern. With none, only a reply that wasn't searched offers
    // "Search the web", so a searched reply without sources shows nothing.
    if (m.sources.isNotEmpty()) {
        Text(if (m.showSources) tr("Sources ▴") else String.format(tr("Sources (%s) ▾"), m.sources.size),
            Modifier.clickable { m.showSources = !m.showSources }.padding(vertical = 4.dp), color = link, fontSize = 13.sp)
        // Each source opens in a Custom Tab, one line per title, ellipsized when long.
        if (m.showSources) m.sources.forEach { s ->
            Text(s.title, Modifier.clickable { CustomTabsIntent.Builder().build().launchUrl(ctx, Uri.parse(s.url)) }.padding(vertical = 3.dp),
                color = link, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    } else if (!m.searched) Text(tr("Search the web"), Modifier.clickable(onClick = onSearchAgain).padding(vertical = 4.dp), color = link, fontSize = 13.sp)
}
