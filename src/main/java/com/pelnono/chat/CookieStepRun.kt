package com.pelnono.chat

/** The steps of a stored run. */
private class CookieStepRun(val steps: List<RemoteMsg>)
