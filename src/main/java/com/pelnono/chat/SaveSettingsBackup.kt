package com.pelnono.chat

import android.app.Application

/** Save a settings backup. */
fun saveSettingsBackup(ctx: Application) = SettingsBackup.save(ctx)
