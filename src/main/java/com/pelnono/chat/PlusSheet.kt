package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.ExperimentalMaterial3Api

// Sheet and card greys come from the current appearance.
private val SheetGrey get() = Appearance.sheet
private val CardGrey get() = Appearance.card
// One hairline around every card and tile.
private val EdgeGrey get() = Appearance.edge
/** thin rule between rows within a card */
val LineGrey get() = Appearance.line

/** the Plus menu: a flat sheet with Camera/Photos/Video/Files tiles, the computer card, ComfyUI on the
 *  linked Ember CLI computer and any extra rows.
 *  Tapping a tile closes the sheet before running its action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlusSheet(
    vm: ChatViewModel,
    onDismiss: () -> Unit,
    onCamera: () -> Unit,
    onPhotos: () -> Unit,
    onFiles: (() -> Unit)?,
    rows: List<PlusRow>,
    onVideo: (() -> Unit)? = null,
) {
    // The sheet opens straight to full height; there is no half-open stop to drag through.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // true shows the computer list instead of the attach tiles
    var computers by remember { mutableStateOf(false) }
    // true shows ComfyUI on the linked computer instead
    var comfy by remember { mutableStateOf(false) }
    // An unspecified max width lets the sheet span the whole screen on wide displays instead of
    // the default capped width.
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = state, sheetMaxWidth = Dp.Unspecified, containerColor = SheetGrey,
    ) {
            Column(Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // back from the computer list or ComfyUI, or close the sheet
                if (computers || comfy) IconButton(onClick = { computers = false; comfy = false }) {
                    Icon(painterResource(R.drawable.ic_o_back), null, modifier = Modifier.size(18.dp))
                }
                else IconButton(onClick = onDismiss) { Text("✕") }
                // The title stays empty on the tile view and only names the computer list or ComfyUI.
                Text(if (computers) tr("My computers") else if (comfy) "ComfyUI" else "", fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f))
                Spacer(Modifier.width(48.dp)) // balance the close button so the title sits centred
            }
                Spacer(Modifier.size(12.dp))
                if (computers) {
                val active = vm.settings.desktopUrl.trim()
                PlusCard { PlusSheetDesktopCard(vm, active, this) }
            } else if (comfy) {
                ComfyPanel(vm, onDismiss)
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Each tile shares the row width equally, so two to four tiles fill it in
                    // equal columns.
                    PlusTile(tr("Camera"), R.drawable.ic_o_camera, Modifier.weight(1f)) { onDismiss(); onCamera() }
                    PlusTile(tr("Photos"), R.drawable.ic_o_photos, Modifier.weight(1f)) { onDismiss(); onPhotos() }
                    // Video and Files only show when a handler is given
                    if (onVideo != null) PlusTile(tr("Video"), R.drawable.ic_o_video, Modifier.weight(1f)) { onDismiss(); onVideo() }
                    if (onFiles != null) PlusTile(tr("Files"), R.drawable.ic_o_file, Modifier.weight(1f)) { onDismiss(); onFiles() }
                }
                // the active computer, by name; tapping opens the computer list
                val pcs = vm.settings.pcsShown()
                // Without any shown computers the card is absent, so the computer list can only be
                // reached when there is at least one.
                if (pcs.isNotEmpty()) {
                    Spacer(Modifier.size(12.dp))
                    val active = vm.settings.desktopUrl.trim()
                    // Matching is on the trimmed URL and ignores case, so a differently cased
                    // stored URL still finds its computer; with no match the card shows an empty
                    // name.
                    val activeName = pcs.firstOrNull { it.url.equals(active, ignoreCase = true) }?.name ?: ""
                    PlusCard { PlusSheetPcCard(activeName) { computers = true } }
                }
                // Pictures made by ComfyUI on the linked Ember CLI computer.
                ComfyGx.machine(vm.settings)?.let { pc ->
                    Spacer(Modifier.size(12.dp))
                    PlusCard { PlusLine("ComfyUI", R.drawable.ic_o_photos, null, pc.name, end = { Text("›", fontSize = 20.sp) }) { comfy = true } }
                }
                if (rows.isNotEmpty()) {
                    Spacer(Modifier.size(12.dp))
                    PlusCard { PlusSheetRowsCard(rows, onDismiss) }
                }
            }
                Spacer(Modifier.size(20.dp))
        }
    }
}

/** a solid grey card (no blur, no gradient) — the flat container for a group of rows. */
@Composable
private fun PlusCard(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(CardGrey)
            .border(1.dp, EdgeGrey, RoundedCornerShape(18.dp)),
    ) { content() }
}

/** a grid tile: themed glyph above a label; the whole tile is clickable. */
@Composable
private fun PlusTile(
    label: String,
    icon: Int,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The clip comes before the background and click so both the fill and the ripple follow the
    // rounded corners; the padding comes after the click so the whole tile is tappable.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(CardGrey)
            .border(1.dp, EdgeGrey, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(painterResource(icon), null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(30.dp))
        Spacer(Modifier.size(10.dp))
        Text(label, fontSize = 16.sp)
    }
}

/** one tappable row: 24dp glyph (drawable or vector), label, optional sub line, and a trailing slot. */
@Composable
private fun PlusLine(
    label: String,
    icon: Int?,
    vector: ImageVector?,
    sub: String = "",
    end: @Composable () -> Unit = {},
    onClick: () -> Unit,
) {
    // The padding sits inside the clickable area, so the full 14dp margin around the row still
    // responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val tint = MaterialTheme.colorScheme.primary
        // A drawable wins over a vector when both are given; with neither, no glyph is drawn but
        // the 14dp gap still indents the label.
        if (icon != null) Icon(painterResource(icon), null, tint = tint, modifier = Modifier.size(24.dp))
        else if (vector != null) Icon(vector, null, tint = tint, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 16.sp)
            // A blank or whitespace-only sub line is not shown.
            if (sub.isNotBlank()) Text(sub, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The weighted label column pushes this slot to the trailing edge.
        end()
    }
}

/**
 * As a getter this is read afresh each time, so it follows the dark setting when it changes.
 */
private val DotGrey get() = Color(if (Appearance.dark) 0xFF3A3A3E else 0xFFEDEEF0)

/** The computer in use, by name; tapping opens the list of computers. */
@Composable
private fun PlusSheetPcCard(activeName: String, onClick: () -> Unit) =
    PlusLine(tr("My computers"), R.drawable.ic_o_computer, null, activeName, end = { Text("›", fontSize = 20.sp) }, onClick = onClick)

/** The shown computers, the one in use dotted; tapping another makes it the one in use.
 *  [sheet] is the sheet's column, which the caller hands on; the rows don't need it. */
@Composable
private fun PlusSheetDesktopCard(vm: ChatViewModel, active: String, sheet: ColumnScope) {
    var inUse by remember(active) { mutableStateOf(active) }
    vm.settings.pcsShown().forEachIndexed { i, pc ->
        if (i > 0) HorizontalDivider(thickness = 0.5.dp, color = LineGrey)
        val here = pc.url.equals(inUse, ignoreCase = true)
        PlusLine(pc.name.ifBlank { pc.url }, R.drawable.ic_o_computer, null, if (here) tr("In use") else "", end = {
            Box(Modifier.size(18.dp).clip(CircleShape).background(if (here) MaterialTheme.colorScheme.primary else DotGrey))
        }) { if (!here) { vm.usePc(pc.url); inUse = pc.url } }
    }
}

/** The extra rows, ruled apart; a tap closes the sheet before running the row. */
@Composable
private fun PlusSheetRowsCard(rows: List<PlusRow>, onDismiss: () -> Unit) = rows.forEachIndexed { i, r ->
    if (i > 0) HorizontalDivider(thickness = 0.5.dp, color = LineGrey)
    PlusLine(r.label, r.icon, r.vector) { onDismiss(); r.onClick() }
}

/** Makes the saved computer at [url] the one in use; the one left stays shown. */
private fun ChatViewModel.usePc(url: String) {
    val was = settings.desktopUrl.trim()
    settings.switchPc(url)
    if (was.isNotBlank()) settings.setPcShown(was, true)
    keyChanged(Provider.DESKTOP)
    pcSwitched()
}
