package com.pelnono.chat

import java.net.HttpURLConnection

/**
 * Tags a request to a PC with this device: its id (the one used with [pc], a PC url or base, when
 * given) and name, and the token the PC granted when this device was verified.
 */
fun HttpURLConnection.emberDevice(s: ProviderSettings, pc: String? = null) {
    setRequestProperty("X-Ember-Device", if (pc == null) s.deviceId else s.deviceIdFor(pc))
    setRequestProperty("X-Ember-Device-Name", s.deviceName())
    if (s.desktopDeviceToken.isNotBlank()) setRequestProperty("X-Ember-Device-Token", s.desktopDeviceToken)
}

@JvmName("emberDeviceOf")
fun emberDevice(c: HttpURLConnection, s: ProviderSettings, pc: String? = null) = c.emberDevice(s, pc)
