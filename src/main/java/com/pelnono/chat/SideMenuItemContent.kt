/*
 * Draws the side-menu block of connected computers. It shows a header with a Manage link into
 * settings, then one card per shown computer, and a dropdown for choosing which saved computers
 * get a card. Each card reads its stats text and reachability from snapshot maps keyed by the
 * computer's url, so cards redraw as those maps change. Only the first card, or a placeholder when
 * no computer is shown, carries the control that opens the dropdown. Ticking an item there calls
 * togglePcShown on the view model, and the caller passes in the lists.
 */
package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

@Composable
internal fun LazyItemScope.SideMenuItemContent(
    vm: ChatViewModel,
    onGo: (String) -> Unit,
    statsPcs: List<ProviderSettings.SavedPc>,
    pcStats: SnapshotStateMap<String, String>,
    pcReach: SnapshotStateMap<String, Boolean>,
    statsAll: List<ProviderSettings.SavedPc>,
    statsPicked: Set<String>,
) {
    var statsMenu by remember { mutableStateOf(false) }  // opened from the first card or the placeholder
    Column(Modifier.padding(bottom = 4.dp)) {
        Row(Modifier.fillMaxWidth().padding(start = 8.dp, end = 2.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(R.drawable.ic_computer), null, Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(12.dp))
            // Uppercasing and then replacing the first space with a newline breaks a two-word
            // title into two lines, so "Connected computers" becomes "CONNECTED" over "COMPUTERS".
            // A title with no space stays on one line, and a longer translation is cut to two
            // lines with an ellipsis.
            Text(
                tr("Connected computers").uppercase().replaceFirst(" ", "\n"),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp, lineHeight = 15.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // settingsStart is set before onGo, so the value is already in place when navigation
            // to settings happens.
            Row(Modifier.clip14().clickable {
                vm.settingsStart = "devices"; onGo("settings")
            }.padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("Manage"), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp
                )
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                    Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Box {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // With no computers shown there is no first card to carry the menu arrow. This
                // placeholder keeps the dropdown reachable, so the user can pick computers again.
                if (statsPcs.isEmpty())
                    Text(
                        tr("Computers") + " ▾",
                        Modifier
                            .clip14()
                            .clickable { statsMenu = true }
                            .padding(8.dp),
                        color = MaterialTheme.colorScheme.primary, fontSize = 14.sp
                    )
                // takeIf hands the menu lambda only to index 0 and null to every other card, so
                // only the first card draws the arrow. A url missing from either map gives null,
                // and the card then shows the checking text.
                statsPcs.forEachIndexed { i, p ->
                    PcCard(
                        p,
                        pcStats[p.url],
                        pcReach[p.url],
                        { statsMenu = true }.takeIf { i == 0 },
                        { vm.pcListUrl = p.url; onGo("monitor") },
                    )
                }
            }
            // Inside the Box the menu is placed relative to the card column. Only dismissal closes
            // it, since item clicks just toggle, so several computers can be ticked in one visit.
            DropdownMenu(statsMenu, { statsMenu = false }) {
                StatsMenuContent(statsAll, statsPicked, vm)
            }
        }
    }
}

/** The rounded corners of the menu's tappable rows. */
internal fun Modifier.clip14(): Modifier = clip(RoundedCornerShape(14.dp))

/** One connected computer: its name and live stats (or that it can't be reached); [onMenu], when
 *  given, opens the stats menu; a tap opens its monitor. */
@Composable
internal fun PcCard(pc: ProviderSettings.SavedPc, stats: String?, reach: Boolean?, onMenu: (() -> Unit)?, onOpen: () -> Unit) {
    // The shape is clipped before the background and the click handler, so the fill and the ripple
    // follow the rounded corners. Padding comes after clickable, so the whole padded area opens
    // the monitor.
    Row(Modifier.fillMaxWidth().clip14().background(Appearance.card).clickable(onClick = onOpen).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A computer with a blank name is labelled by its url instead.
            Text(pc.name.ifBlank { pc.url }, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null reach: the first answer has not come yet.
            Text(when (reach) { null -> tr("Checking…"); false -> tr("Couldn't reach your PC"); true -> stats.orEmpty() },
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 2)
        }
        // The arrow has its own click handler, so a tap on it opens the menu instead of the card's
        // monitor.
        if (onMenu != null) Icon(Icons.Filled.ArrowDropDown, tr("Computers"), Modifier.clip14().clickable(onClick = onMenu),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Which saved computers get a card: ticked ones are shown. */
@Composable
internal fun ColumnScope.StatsMenuContent(all: List<ProviderSettings.SavedPc>, picked: Set<String>, vm: ChatViewModel) {
    // The tick is decided by url membership in picked. Two saved entries with the same url
    // therefore tick and toggle together.
    all.forEach { pc ->
        DropdownMenuItem(text = { Text(pc.name.ifBlank { pc.url }) }, onClick = { vm.togglePcShown(pc.url) },
            trailingIcon = { if (pc.url in picked) Icon(Icons.Filled.Check, null) })
    }
}
