/*
 * Installs a local model and posts its progress, completion, cancellation or failure to the view
 * model through vm.main.
 */
package com.pelnono.chat

import android.app.Application

fun installLocal(ctx: Application, m: LocalLlm.Model, vm: ChatViewModel) {
  try {
    LocalLlm.install(ctx, m) { p, st ->
      vm.main.post { vm.localFraction[m.id] = p.toFloat(); vm.localProgress[m.id] = st }
    }
    // Runs only if install returns without throwing; every outcome clears this model's progress
    // entry.
    vm.main.post { vm.localProgress.remove(m.id); vm.settingsChanged() }
  } catch (cancelled: InstallCancelled) {
    vm.main.post { vm.localProgress.remove(m.id) }
  } catch (e: Exception) {
    vm.main.post {
      vm.localError = String.format(tr("%1\$s: %2\$s — tap Download to resume."), m.title, e.message ?: tr("download failed"))
      vm.localProgress.remove(m.id)
    }
  }
}
