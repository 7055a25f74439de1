package com.pelnono.chat

/** Thrown inside a download when the user cancelled it. */
class InstallCancelled : Exception("Cancelled")
