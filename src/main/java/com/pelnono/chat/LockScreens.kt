/*
 * Three Compose screens are built around an app lock and a settings backup. LockGate reads AppLock
 * on each composition and either renders its content or a six-digit code entry. LockSettings sets
 * up a new secret, proves it with a code before storing it, and turns it off again with a code.
 * BackupUnlockDialog passes a typed or scanned key to SettingsBackup. Shared state lives in
 * AppLock and SettingsBackup. Each composable keeps only its own entry text and messages, and
 * LockSettings calls SettingsBackup.save after every change to the lock.
 */
package com.pelnono.chat

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import androidx.compose.material3.Text

/** Shows the lock screen instead of the content while the lock is engaged;
 *  otherwise shows the content. */
@Composable
fun LockGate(content: @Composable () -> Unit) {
  val ctx = LocalContext.current
  // The gate closes only when all three hold: the lock is enabled, AppLock.unlocked is false and a
  // secret is stored. If the lock is enabled but no secret is found, the content shows anyway.
  val locked = AppLock.enabled(ctx) && !AppLock.unlocked && AppLock.secret(ctx) != null
  if (!locked) {
    content()
    return
  }
  // These values are remembered only on the locked path, so they start empty each time the gate
  // closes again.
  var code by remember { mutableStateOf("") }
  var wrong by remember { mutableStateOf(false) }
  Column(
    modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text("Ember", color = MaterialTheme.colorScheme.primary, fontSize = 34.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(10.dp))
    Text("Ember is locked", fontSize = 16.sp)
    Spacer(Modifier.height(24.dp))
    OutlinedTextField(
      value = code,
      onValueChange = { code = it.filter { ch -> ch.isDigit() }.take(6); wrong = false },
      modifier = Modifier.width(280.dp),
      textStyle = LocalTextStyle.current.copy(fontSize = 24.sp, letterSpacing = 6.sp, textAlign = TextAlign.Center),
      label = { Text("Code") },
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
      singleLine = true,
    )
    // The message shows only after a failed try and lasts until the next edit.
    if (wrong) Text("That code isn't right", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    Spacer(Modifier.height(16.dp))
    // The button works only at exactly six digits. On failure the field is cleared and the error
    // shown. On success this handler changes no local state, so what happens next is up to
    // AppLock.unlock.
    Button(
      onClick = {
        if (!AppLock.unlock(ctx, code)) { wrong = true; code = "" }
      },
      enabled = code.length == 6,
    ) { Text("Unlock") }
  }
}

/** The lock control in Settings: with Google Authenticator to turn it on or back off, plus where
 *  the backup of your settings goes. */
@Composable
fun LockSettings() {
  val ctx = LocalContext.current
  // This is read once from AppLock and then kept in step by hand in the Turn on and Turn off
  // handlers.
  var on by remember { mutableStateOf(AppLock.enabled(ctx)) }
  var setting by remember { mutableStateOf<ByteArray?>(null) } // a secret being set up, not yet proven
  var code by remember { mutableStateOf("") }
  // One message slot serves every branch and is drawn once below the when.
  var said by remember { mutableStateOf("") }
  // This is read once and cleared only by the folder picker's result.
  var needsPlace by remember { mutableStateOf(SettingsBackup.needsPlace(ctx)) }

  // A null uri, meaning the picker was backed out of, leaves the prompt up. So does a folder that
  // keepIn rejects.
  val pickPlace = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
    if (uri != null && SettingsBackup.keepIn(ctx, uri)) needsPlace = false
  }

  Column(
    modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp)).padding(16.dp),
    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
  ) {
    Text(
      "Open Ember with a code from Google Authenticator. The backup of your settings on this phone is locked with the same secret.",
      color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
    )
    Spacer(Modifier.height(12.dp))

    // The delegated state is copied into a local so the null check below can smart cast it.
    val s = setting
    // Setup comes first, so an unproven secret hides the other branches until it is kept or
    // cancelled.
    when {
      s != null -> {
        // Setting up: show what to scan, but only turn on once a code proves it works.
        Text("Scan this in Google Authenticator", fontWeight = FontWeight.SemiBold)
        // The bitmap is keyed on the secret, so it is encoded once per secret at 600 by 600 and
        // drawn at 220dp. If encoding throws, the image is skipped but the backup key still shows.
        val qr = remember(s) { runCatching { BarcodeEncoder().encodeBitmap(AppLock.otpauth(s), BarcodeFormat.QR_CODE, 600, 600) }.getOrNull() }
        if (qr != null) Image(qr.asImageBitmap(), null, Modifier.padding(vertical = 10.dp).size(220.dp).align(Alignment.CenterHorizontally))
        Text("Your backup key", fontWeight = FontWeight.SemiBold)
        SelectionContainer { Text(AppLock.backupKey(s), fontSize = 15.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(vertical = 4.dp)) }
        Text(
          "Keep it somewhere safe: with it, or Google Authenticator's export, your settings come back after reinstalling Ember.",
          color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
        )
        // The same backup key text shown above is put on the clipboard.
        TextButton(onClick = {
          ctx.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("Ember backup key", AppLock.backupKey(s)))
        }) { Text("Copy") }
        OutlinedTextField(
          value = code, onValueChange = { code = it.filter { ch -> ch.isDigit() }.take(6) },
          modifier = Modifier.fillMaxWidth(), label = { Text("Code from Google Authenticator") },
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true,
        )
        Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          // On a right code the secret is kept first. AppLock.unlocked is then set to true, so
          // LockGate's check stays false and the app does not lock at once. Local state resets
          // before the backup is saved. A wrong code clears the field but keeps the same secret,
          // so the QR stays valid.
          Button(
            onClick = {
              if (AppLock.right(s, code)) { AppLock.keep(ctx, s); AppLock.unlocked = true; on = true; setting = null; code = ""; said = ""; SettingsBackup.save(ctx) }
              else { said = "That code isn't right"; code = "" }
            },
            enabled = code.length == 6,
          ) { Text("Turn on") }
          // Cancelling drops the unproven secret, and nothing is stored.
          TextButton(onClick = { setting = null; code = ""; said = "" }) { Text("Cancel") }
        }
      }
      on -> {
        // On: turning it off needs a code from the app.
        OutlinedTextField(
          value = code, onValueChange = { code = it.filter { ch -> ch.isDigit() }.take(6) },
          modifier = Modifier.fillMaxWidth(), label = { Text("Code to turn it off") },
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true,
        )
        // The secret is read again from storage. A missing secret counts as a wrong code, so the
        // lock stays on.
        OutlinedButton(
          onClick = {
            val sec = AppLock.secret(ctx)
            if (sec != null && AppLock.right(sec, code)) { AppLock.turnOff(ctx); on = false; code = ""; said = ""; SettingsBackup.save(ctx) }
            else { said = "That code isn't right"; code = "" }
          },
          enabled = code.length == 6, modifier = Modifier.padding(top = 8.dp),
        ) { Text("Turn off") }
      }
      else -> {
        // Each press makes a fresh secret and moves to the setup branch.
        Button(onClick = { setting = AppLock.newSecret(); code = ""; said = "" }) { Text("Set up with Google Authenticator") }
      }
    }
    // A blank message draws nothing.
    if (said.isNotBlank()) Text(said, modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)

    // The folder prompt shows only while the lock is on and no backup place has been accepted.
    if (on && needsPlace) {
      Spacer(Modifier.height(10.dp))
      Text("Open Documents and tap Use this folder.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
      // The picker opens at whatever location SettingsBackup.startAt gives.
      OutlinedButton(onClick = { pickPlace.launch(SettingsBackup.startAt()) }) { Text("Choose backup folder") }
    }
  }
}

/** Asks for the backup key, typed or scanned from Google Authenticator's export, to open the
 *  settings backup. Calls onDone with true once the backup opens, with false when dismissed. */
@Composable
fun BackupUnlockDialog(onDone: (Boolean) -> Unit) {
  val ctx = LocalContext.current
  var key by remember { mutableStateOf("") }
  var said by remember { mutableStateOf("") }
  // Typed and scanned keys both go through here. A key that secretFrom cannot read (null) and a
  // secret that openWith rejects get the same message.
  fun tryWith(text: String) {
    val secret = AppLock.secretFrom(text)
    if (secret != null && SettingsBackup.openWith(ctx, secret)) onDone(true)
    else said = "That key doesn't open this backup"
  }
  // A cancelled scan has null contents, so nothing happens and no message shows.
  val scan = rememberLauncherForActivityResult(ScanContract()) { r -> r.contents?.let { tryWith(it) } }
  // Tapping outside and pressing Not now both report false to the caller.
  AlertDialog(
    onDismissRequest = { onDone(false) },
    confirmButton = { TextButton(onClick = { tryWith(key) }, enabled = key.isNotBlank()) { Text("Unlock") } },
    dismissButton = { TextButton(onClick = { onDone(false) }) { Text("Not now") } },
    title = { Text("Restore your settings") },
    text = {
      Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
          "Type your backup key, or scan the export from Google Authenticator (Transfer accounts, then Export).",
          fontSize = 14.sp,
        )
        // Unlike the code fields, the key is not filtered. Editing it clears the last error.
        OutlinedTextField(value = key, onValueChange = { key = it; said = "" }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Backup key") }, singleLine = true)
        // Scanning uses ScanActivity as the capture screen, with no beep and with rotation
        // allowed.
        TextButton(onClick = {
          scan.launch(ScanOptions().setBeepEnabled(false).setOrientationLocked(false).setCaptureActivity(ScanActivity::class.java))
        }) { Text("Scan it instead") }
        if (said.isNotBlank()) Text(said, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
      }
    },
  )
}
