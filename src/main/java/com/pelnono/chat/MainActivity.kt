package com.pelnono.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

/**
 * The launcher. It holds the chat view model, tells it and [Notify] when Ember is in front,
 * and opens what a tapped notification names: a chat ("chat", its id) or a PC chat
 * ("remote_chat", its title).
 */
class MainActivity : ComponentActivity() {
    val vm: ChatViewModel by lazy {
        ViewModelProvider.create(this, viewModelFactory { initializer { ChatViewModel(application) } })[ChatViewModel::class]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new install takes back what the settings backup holds; a sealed copy waits in
        // SettingsBackup.waiting for the backup key (BackupUnlockDialog).
        if (SettingsBackup.looksNew(this)) { SettingsBackup.peek(this); SettingsBackup.restoreQuietly(this) }
        // The report the last crash left opens the crash screen.
        CrashActivity.showLast(this)
        opened(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        opened(intent)
    }

    override fun onResume() {
        super.onResume()
        Notify.visible = true
        vm.setResumed(true)
    }

    override fun onPause() {
        Notify.visible = false
        vm.setResumed(false)
        super.onPause()
    }

    private fun opened(i: Intent?) {
        i?.getStringExtra("chat")?.let { vm.openChat(it) }
        i?.getStringExtra("remote_chat")?.let { vm.openRemote(it) }
    }
}
