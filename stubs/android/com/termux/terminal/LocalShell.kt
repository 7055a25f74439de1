package com.termux.terminal

/**
 * Stand-in for the terminal library's LocalShell (a fork of Termux's terminal-emulator, served by no
 * registry): what a [TerminalSession] runs on this device, the program [path] with [args] (args[0]
 * being its own name), started in [cwd] with the `NAME=value` entries of [env] as its environment.
 */
class LocalShell(val path: String, val cwd: String, val args: Array<String>, val env: Array<String>)
