/*
 * Keeps one random UUID per app install in a file under filesDir and caches it in memory after the
 * first successful read.
 */
package com.obverel.mobile.android.internal

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.UUID

/** Helper class that generates a unique id for the installation. */
object Installation {
    private const val INSTALLATION = "INSTALLATION"
    /**
     * Cached id; it stays null after a failure, so the next call tries the file again.
     */
    private var sId: String? = null

    /**
     * Synchronized so that concurrent first calls cannot both create the file with different ids.
     */
    @Synchronized
    fun getDeviceId(context: Context): String? {
        if (sId == null) {
            try {
                val file = File(context.filesDir, INSTALLATION)
                if (!file.exists()) {
                    writeInstallationFile(file)
                }
                sId = readInstallationFile(file)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return sId
    }

    private fun readInstallationFile(installation: File): String {
        val accessFile = RandomAccessFile(installation, "r")
        // The id is the whole file content, decoded with the platform default charset.
        val bytes = ByteArray(accessFile.length().toInt())
        accessFile.readFully(bytes)
        accessFile.close()
        return String(bytes)
    }

    private fun writeInstallationFile(installation: File) {
        val fos = FileOutputStream(installation)
        val id = UUID.randomUUID().toString()
        // A failed write leaves no partial file to be read later as a truncated id.
        runCatching { fos.use { it.write(id.toByteArray()) } }
            .onFailure { installation.delete(); throw it }
    }
}
