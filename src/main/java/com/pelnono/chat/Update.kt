package com.pelnono.chat

// An available update. [code] is the build number to compare against the
// installed build; [name] the human version shown in the UI; [url] the
// downloadable APK.
class Update(val code: Long, val name: String, val url: String)
