package com.pelnono.chat

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.userauth.keyprovider.KeyProvider
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * The device's SSH key: an Ed25519 identity generated once and stored in the provider's
 * own record, so sshj can authenticate with it by presenting the public half.
 */
object SshKeys {
    // Ed25519: small, fast, and the SSH-world default for a new identity.
    private const val ALGO = "Ed25519"
    private const val BC = "BC"

    /**
     * Install BouncyCastle as the first JCA provider, so Ed25519 key work and sshj's
     * crypto both use it. Does nothing if a real BouncyCastle provider is already there.
     */
    fun installBouncyCastle() {
        val existing = Security.getProvider(BC)
        if (existing != null && existing is BouncyCastleProvider) return
        // Some other "BC" provider is registered — replace it with a real one.
        Security.removeProvider(BC)
        // Position 1 makes it the first choice for any lookup that names no provider.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    /**
     * This device's keypair, minting and storing one the first time it's asked for. May do
     * BouncyCastle key-gen the first time, so call it from a worker thread first — after
     * that it's a cheap decode from the store.
     */
    fun keyPair(settings: ProviderSettings): Pair<PrivateKey, PublicKey> {
        installBouncyCastle()
        val savedPriv = settings.sshPrivateKeyDer
        val savedPub = settings.sshPublicKeyDer
        // Both halves must be present. If either is blank, a fresh pair is minted and overwrites
        // both.
        if (savedPriv.isNotBlank() && savedPub.isNotBlank()) {
            val kf = KeyFactory.getInstance(ALGO, BC)
            val priv = kf.generatePrivate(PKCS8EncodedKeySpec(b64Decode(savedPriv)))
            val pub = kf.generatePublic(X509EncodedKeySpec(b64Decode(savedPub)))
            return priv to pub
        }
        val fresh = KeyPairGenerator.getInstance(ALGO, BC).generateKeyPair()
        // Both halves are stored as Base64 of their DER encodings.
        settings.sshPrivateKeyDer = b64Encode(fresh.private.encoded)
        settings.sshPublicKeyDer = b64Encode(fresh.public.encoded)
        return fresh.private to fresh.public
    }

    /**
     * Looks only at the private half; keyPair still mints a new pair if the public half is blank.
     */
    fun hasKey(settings: ProviderSettings): Boolean = settings.sshPrivateKeyDer.isNotBlank()

    /**
     * Drop the stored keypair. This does NOT edit the PC's ~/.ssh/authorized_keys; the user
     * removes the device key there by hand.
     */
    fun forget(settings: ProviderSettings) {
        settings.sshPrivateKeyDer = ""
        settings.sshPublicKeyDer = ""
    }

    /**
     * The single OpenSSH `authorized_keys` line the user appends to
     * `~/.ssh/authorized_keys` on the PC.
     */
    fun authorizedKeysLine(settings: ProviderSettings): String {
        val (_, pub) = keyPair(settings)
        // Pull the raw 32-byte Ed25519 public key out of the X.509 SEQUENCE
        // (BIT STRING 03 21 00 <32 bytes>) — it's the last 32 bytes of the DER.
        val der = pub.encoded
        // An Ed25519 public key in X.509 DER is 44 bytes, a 12-byte header followed by the key, so
        // this takes bytes 12 until 44.
        val raw = der.copyOfRange(der.size - 32, der.size)
        // OpenSSH wire blob: string "ssh-ed25519", then string <key>, each prefixed by a
        // big-endian uint32 length.
        val blob = sshString("ssh-ed25519") + sshString(raw)
        // The trailing word is only a comment field; OpenSSH matches on the type and the blob.
        return "ssh-ed25519 ${b64Encode(blob)} ember-android"
    }

    private fun sshString(s: String) = sshString(s.toByteArray(Charsets.US_ASCII))

    private fun sshString(bytes: ByteArray): ByteArray {
        val n = bytes.size
        // Big-endian length prefix; for "ssh-ed25519", which is 11 bytes, this is 00 00 00 0B.
        val len = byteArrayOf(
            (n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte(),
        )
        return len + bytes
    }

    private fun b64Encode(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun b64Decode(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

    /** sshj key-provider over this device's keypair — sshj asks this to prove the key. */
    class StaticKeyProvider(private val priv: PrivateKey, private val pub: PublicKey) : KeyProvider {
        override fun getPrivate(): PrivateKey = priv
        override fun getPublic(): PublicKey = pub
        override fun getType() = KeyType.ED25519
    }
}
