/*
 * Keeps session data, per-user device identities, mapping keys, routing policies and protocol
 * modes, per-network transport memory and a tunnel snapshot in private shared preferences, each
 * value encrypted by an AES-256 GCM key held in the Android Keystore. Public methods turn values
 * into strings, mostly JSON, and pass them through writeString and readString, which store IV
 * length, IV and ciphertext as one Base64 blob. Per-user entries use a prefix plus the user id.
 * Reads treat missing, undecryptable or unparsable values as absent, returning null or a default
 * instead of throwing.
 */
package com.obveria.android.core

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.obveria.routing.routing.Routing
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecretVault(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val random = SecureRandom()

    fun readSession(): Credential? {
        // A session that fails to decrypt, or whose JSON Credential.fromJson rejects, reads as no
        // session, just like one never written.
        val raw = readString(KEY_SESSION) ?: return null
        return try {
            Credential.fromJson(JSONObject(raw))
        } catch (_: Exception) {
            null
        }
    }

    fun writeSession(credential: Credential) {
        writeString(KEY_SESSION, credential.toJson().toString())
    }

    fun deleteSession() {
        deleteKey(KEY_SESSION)
    }

    fun getOrCreateDeviceIdentity(userId: Long): DeviceIdentity {
        // A corrupt stored identity reads as null, so it is silently replaced by a new random id
        // and private key.
        readDeviceIdentity(userId)?.let { return it }
        val identity = DeviceIdentity(
            id = UUID.randomUUID().toString().lowercase(Locale.US),
            privateKey = Routing.generatePrivateKey()
        )
        writeString("$KEY_PREFIX_DEVICE$userId", identity.toJson().toString())
        return identity
    }

    fun readDeviceIdentity(userId: Long): DeviceIdentity? {
        val raw = readString("$KEY_PREFIX_DEVICE$userId") ?: return null
        return try {
            DeviceIdentity.fromJson(JSONObject(raw))
        } catch (_: Exception) {
            null
        }
    }

    fun deleteDeviceIdentity(userId: Long) = deleteKey("$KEY_PREFIX_DEVICE$userId")

    fun getOrCreateMappingKey(userId: Long): ByteArray {
        // Only a value that decodes to exactly 32 bytes is reused; for example a stored 16-byte
        // value is overwritten by 32 fresh random bytes.
        val raw = readString("$KEY_PREFIX_MAPPING$userId")
        if (raw != null) {
            val decoded = Base64.decode(raw, Base64.DEFAULT)
            if (decoded.size == 32) return decoded
        }
        val key = ByteArray(32)
        random.nextBytes(key)
        writeString("$KEY_PREFIX_MAPPING$userId", Base64.encodeToString(key, Base64.NO_WRAP))
        return key
    }

    fun deleteMappingKey(userId: Long) = deleteKey("$KEY_PREFIX_MAPPING$userId")

    fun readRoutingPolicy(userId: Long): RoutingPolicy {
        // A missing or unparsable policy yields a default RoutingPolicy(), which is not written
        // back.
        val raw = readString("$KEY_PREFIX_POLICY$userId") ?: return RoutingPolicy()
        return try {
            RoutingPolicy.fromJson(JSONObject(raw))
        } catch (_: Exception) {
            RoutingPolicy()
        }
    }

    fun writeRoutingPolicy(userId: Long, policy: RoutingPolicy) {
        writeString("$KEY_PREFIX_POLICY$userId", policy.toJson().toString())
    }

    fun deleteRoutingPolicy(userId: Long) = deleteKey("$KEY_PREFIX_POLICY$userId")

    fun readProtocolMode(userId: Long): ProtocolMode {
        // The write side stores wireValue, which this read hands to ProtocolMode.parse; a missing
        // entry means AUTO.
        val raw = readString("$KEY_PREFIX_PROTOCOL_MODE$userId") ?: return ProtocolMode.AUTO
        return ProtocolMode.parse(raw)
    }

    fun writeProtocolMode(userId: Long, mode: ProtocolMode) {
        writeString("$KEY_PREFIX_PROTOCOL_MODE$userId", mode.wireValue)
    }

    fun deleteProtocolMode(userId: Long) = deleteKey("$KEY_PREFIX_PROTOCOL_MODE$userId")

    fun readLastGoodTransport(networkKey: String): String? {
        // All networks share one JSON object mapping a network key to the last transport that
        // worked there; values other than wireguard or vless read as null.
        if (networkKey.isBlank()) return null
        val raw = readString(KEY_NETWORK_TRANSPORTS) ?: return null
        val transport = try {
            JSONObject(raw).optString(networkKey, "")
        } catch (_: Exception) {
            ""
        }
        return transport.takeIf { it == "wireguard" || it == "vless" }
    }

    fun writeLastGoodTransport(networkKey: String, transport: String) {
        // Since && binds tighter than ||, this returns when the key is blank or the transport is
        // neither accepted value.
        if (networkKey.isBlank() || transport != "wireguard" && transport != "vless") return
        // A corrupt stored object is replaced by an empty one, dropping every remembered network.
        val json = try {
            val existing = readString(KEY_NETWORK_TRANSPORTS)
            if (existing != null) JSONObject(existing) else JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }
        // Caps the map at 24 keys: a new key arriving when 24 exist first removes the first key
        // the iterator yields, leaving 24; updating an existing key never evicts.
        if (!json.has(networkKey) && json.length() >= 24) {
            val keys = json.keys()
            if (keys.hasNext()) {
                keys.next()?.let { json.remove(it) }
            }
        }
        json.put(networkKey, transport)
        writeString(KEY_NETWORK_TRANSPORTS, json.toString())
    }

    fun clearLastGoodTransports() = deleteKey(KEY_NETWORK_TRANSPORTS)

    // Зашифрованный at-rest снимок активного туннель-конфига (JSON как есть).
    fun writeActiveTunnelConfig(json: String) = writeString(KEY_ACTIVE_TUNNEL, json)

    /**
     * Returns the JSON text exactly as written, or null when absent or undecryptable.
     */
    fun readActiveTunnelConfig(): String? = readString(KEY_ACTIVE_TUNNEL)

    fun clearActiveTunnelConfig() = deleteKey(KEY_ACTIVE_TUNNEL)

    private fun writeString(key: String, plaintext: String) {
        // No IV is passed, so the cipher picks a random one, read back from cipher.iv; the length
        // byte records its size so readString needs no fixed IV length.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, masterKey())
        val iv = cipher.iv
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val combined = ByteArray(1 + iv.size + ciphertext.size)
        combined[0] = iv.size.toByte()
        System.arraycopy(iv, 0, combined, 1, iv.size)
        System.arraycopy(ciphertext, 0, combined, 1 + iv.size, ciphertext.size)
        // apply() writes to disk in the background, but later reads on the same preferences see
        // the value at once.
        prefs.edit().putString(key, Base64.encodeToString(combined, Base64.NO_WRAP)).apply()
    }

    private fun readString(key: String): String? {
        val encoded = prefs.getString(key, null) ?: return null
        return try {
            val combined = Base64.decode(encoded, Base64.DEFAULT)
            // Rejects blobs under 14 bytes: one length byte, a 12-byte IV and at least one
            // ciphertext byte.
            if (combined.size < 2 + 12) return null
            // Masking reads the length byte as 0..255 instead of a negative signed value.
            val ivLength = combined[0].toInt() and 0xFF
            if (combined.size <= 1 + ivLength) return null
            val iv = combined.copyOfRange(1, 1 + ivLength)
            val ciphertext = combined.copyOfRange(1 + ivLength, combined.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The 128-bit tag length must match encryption; tampered data or a different key makes
            // doFinal throw, so the read returns null.
            cipher.init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(128, iv))
            cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    private fun deleteKey(key: String) = prefs.edit().remove(key).apply()

    private fun masterKey(): SecretKey {
        // Generates the key on first use; if the alias is lost, all existing values fail to
        // decrypt and read as absent.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return keyGenerator.generateKey()
    }

    /**
     * Renaming any alias, file name, key or prefix here orphans values already stored under the
     * old name.
     */
    companion object {
        private const val PREFS_NAME = "obveria_encrypted_vault"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "obveria_vault_key_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_SESSION = "session"
        private const val KEY_NETWORK_TRANSPORTS = "network_transports"
        private const val KEY_ACTIVE_TUNNEL = "active_tunnel"
        private const val KEY_PREFIX_POLICY = "routing_policy:"
        private const val KEY_PREFIX_PROTOCOL_MODE = "protocol_mode:"
        private const val KEY_PREFIX_DEVICE = "device:"
        private const val KEY_PREFIX_MAPPING = "mapping_key:"
    }
}
