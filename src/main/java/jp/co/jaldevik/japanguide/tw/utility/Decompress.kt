/*
 * Streams the zip entry by entry, creating folders as it meets them and copying each file's bytes
 * straight to disk.
 */
package jp.co.jaldevik.japanguide.tw.utility

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Unpacks a zip file into a folder, keeping its paths.
 */
object Decompress {

    @Throws(IOException::class)
    fun unzip(zipFile: File, targetDir: File) {
        ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(targetDir, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // A zip may list a file before its folder, or leave folder entries out
                    // altogether, so parents are created here too.
                    file.parentFile?.mkdirs()
                    FileOutputStream(file).use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
