/*
 * Builds a salted SHA-256 fingerprint: a fixed prefix and suffix, each made by shifting
 * characters, wrap the value before hashing, and the digest comes back as lowercase hex.
 */
package com.obverel.mobile.android.internal.utils

import java.security.MessageDigest

internal object Encryptor {

    fun encrypt(value: String): String {
        // Any failure is logged and yields an empty string instead of throwing.
        return runCatching {
            sha256(
                encrypt("96bwEi", -1) + value + encrypt("JO4wQ*", -1),
            )
        }.onFailure {
            Logger.e(it, "Fail encrypt string")
        }.getOrNull().orEmpty()
    }

    private fun encrypt(input: String, shift: Int): String {
        val builder = StringBuilder()
        input.forEach {
            // A shift of -1 lowers each UTF-16 code by one, so 'b' becomes 'a'.
            val charShifted = it.code + shift
            builder.append(charShifted.toChar())
        }
        return builder.toString()
    }

    private fun sha256(input: String): String {
        return hashString(input, "SHA-256")
    }

    private fun hashString(input: String, algorithm: String): String {
        return MessageDigest
            .getInstance(algorithm)
            .digest(input.toByteArray())
            .fold("") { str, it -> str + "%02x".format(it) }
    }
}
