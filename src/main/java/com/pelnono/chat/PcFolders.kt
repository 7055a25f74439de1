/*
 * Plain data holders for a folder listing and its subfolder entries.
 */
package com.pelnono.chat

class PcFolders(val path: String, val parent: String, val folders: List<PcFolder>, val chosen: String)

class PcFolder(val name: String, val path: String)
