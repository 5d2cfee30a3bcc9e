/*
 * Computes a pin string from a bundled raw resource: it parses an X.509 certificate, hashes its
 * encoded public key with SHA-256 and Base64-encodes the digest behind a sha256/ prefix.
 */
package com.obverel.mobile.android.internal

import android.content.Context
import android.util.Base64
import com.obverel.mobile.android.R
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** Helper class to extract the SHA-256 public key pin of the bundled certificate. */
internal class SHA256Extractor(private val context: Context) {
    fun extract(): String {
        var inputStream: InputStream? = null
        try {
            inputStream = context.resources.openRawResource(R.raw.ope)
            val cf = CertificateFactory.getInstance("X509")
            val cert = cf.generateCertificate(inputStream) as X509Certificate
            // Only the encoded public key (SubjectPublicKeyInfo) is hashed, not the whole
            // certificate.
            val publicKey = cert.publicKey.encoded
            val md = MessageDigest.getInstance("SHA-256")
            val sha256 = md.digest(publicKey)
            val publicKeyPin =
                Base64.encodeToString(sha256, Base64.DEFAULT).replace("\n", "")
            return "sha256/$publicKeyPin"
        } catch (exception: Exception) {
            exception.printStackTrace()
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // On any failure the result is the bare prefix with an empty pin, returned after finally
        // closes the stream.
        return "sha256/"
    }
}
