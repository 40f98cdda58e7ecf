package jp.co.jaldevik.japanguide.tw.utility

import android.content.Context
import android.os.Environment
import android.util.Log
import jp.co.jaldevik.japanguide.tw.Constant
import jp.co.jaldevik.japanguide.tw.MotenaishiDGApplication
import okhttp3.ResponseBody
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.MalformedURLException

/**
 * Companion helpers take explicit paths. Instance members build on dirPath, which is recomputed on
 * every access.
 */
class FileUtil {

    companion object {

        /**
         * Get json data from asset file.
         * @context: Context
         * @fileName: asset file name
         * @return json data in [String] format or null
         */
        fun getAssetJsonData(context: Context, fileName: String): String? {
            var json: String? = null
            try {
                // The whole asset is read into one buffer sized by available(). Any Throwable,
                // including a missing asset, yields null.
                val `is` = context.assets.open(fileName)
                val size = `is`.available()
                val buffer = ByteArray(size)
                `is`.read(buffer)
                `is`.close()
                json = String(buffer, charset("UTF-8"))
            } catch (ex: Throwable) {
                ex.printStackTrace()
                return null
            }
            return json
        }

        /**
         * Get json data from a file.
         * @fileName: path of the file
         * @return json data in [String] format or null
         */
        fun getJsonData(fileName: String): String? {
            var json: String? = null
            try {
                // Only IOException is caught, so a missing file (FileNotFoundException) gives null
                // and other exceptions propagate.
                val `is` = FileInputStream(File(fileName))
                val size = `is`.available()
                val buffer = ByteArray(size)
                `is`.read(buffer)
                `is`.close()
                json = String(buffer, charset("UTF-8"))
            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }
            return json
        }

        /**
         * Actual method to save actual file onto local directory
         * @param inputStream:  InputStream - InputStream object instance of the resource to save
         * @param file:        File - File object for where to save
         * @return filePath: if success
         *          null: failed
         */
        fun saveFile(inputStream: InputStream, file: File): String? {
            // Returns the absolute path only after the copy finished and the file was closed, and
            // null on any caught error. The input stream is left open for the caller.
            var filePath: String? = null
            var fos: FileOutputStream? = null
            try {
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                }
                val dis = DataInputStream(inputStream)
                fos = FileOutputStream(file)

                var bytesReceived = 0
                val buffer = ByteArray(1024)
                while (true) {
                    bytesReceived = dis.read(buffer)
                    // read returns -1 at end of stream; a 0-byte read also ends the loop.
                    if (bytesReceived <= 0) {
                        break
                    }
                    fos.write(buffer, 0, bytesReceived)
                }
                fos.flush()
                fos.close()
                filePath = file.absolutePath
            } catch (fe: FileNotFoundException) {
                fe.printStackTrace()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                fos?.close()
            }

            return filePath
        }

        /**
         * Copies the body to APP_DIR/fileName in 4096-byte chunks. Returns true only when the
         * whole stream was written. contentLength is -1 when unknown, so the logged total can read
         * "of -1".
         */
        fun writeResponseBodyToDisk(body: ResponseBody, fileName: String): Boolean {
            try {
                val futureStudioIconFile = File(MotenaishiDGApplication.APP_DIR)
                val files = File(MotenaishiDGApplication.APP_DIR + File.separator + fileName)

                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null

                try {
                    val fileReader = ByteArray(4096)

                    val fileSize = body.contentLength()
                    var fileSizeDownloaded: Long = 0

                    inputStream = body.byteStream()
                    // mkdir creates only the last directory level, so APP_DIR's parent must
                    // already exist.
                    if (!futureStudioIconFile.exists()) {
                        futureStudioIconFile.mkdir()
                    }
                    outputStream = FileOutputStream(files)

                    while (true) {
                        val read = inputStream!!.read(fileReader)

                        if (read == -1) {
                            break
                        }

                        outputStream.write(fileReader, 0, read)

                        fileSizeDownloaded += read.toLong()

                        Log.d("JDOE", "file download: $fileSizeDownloaded of $fileSize")
                    }

                    outputStream.flush()

                    return true
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }
            } catch (e: IOException) {
                return false
            }
        }

        /**
         * Returns the first file with a json extension in listing order, or "" when there is none.
         * listFiles gives no ordering guarantee.
         */
        fun getJSONFilePathFromDir(mDirPath: String): String {
            var result = ""
            val files = File(mDirPath).listFiles() ?: return result

            for (file in files) {
                if (file.extension == "json") {
                    result = file.absolutePath
                    break
                }
            }
            return result
        }

    }


    /**
     * Creates <external storage>/APP_PATH when the storage root is writable. Yields "" when the
     * root or that folder is not writable.
     */
    val dirPath: String
        get() {
            var mDirPath = ""
            var photoDir: File? = null
            val storageRoot = Environment.getExternalStorageDirectory()

            if (storageRoot.canWrite()) {
                photoDir = File(storageRoot.path + "/" + Constant.APP_PATH)
            }

            if (photoDir != null) {
                if (!photoDir.exists()) {
                    photoDir.mkdirs()
                }

                if (photoDir.canWrite()) {
                    mDirPath = photoDir.path
                }
            }

            return mDirPath
        }

    /**
     * Find the first file with the specified name in the specified directory and subdirectories
     */
    fun findFirst(folder: File, fileName: String): File? {
        // Depth-first search with an exact, case-sensitive name match. A plain file is only
        // compared with itself, and directories whose listing is null are skipped.
        if (folder.isFile) {
            return if (folder.name.compareTo(fileName) == 0) {
                folder
            } else {
                null
            }
        } else {
            val files = folder.listFiles()
            if (files != null) {
                for (child in files) {
                    val ret = findFirst(child, fileName)
                    if (ret != null) {
                        return ret
                    }
                }
            }
        }
        return null
    }

    /**
     * False when the path does not exist or delete fails; File.delete removes only empty
     * directories.
     */
    fun remove(path: String): Boolean {
        val file = File(path)
        var isSuccess = false

        if (file.exists()) {
            isSuccess = file.delete()
        }

        return isSuccess
    }

    /**
     * Public method to save to a default local directory
     * @param inputStream:  InputStream - InputStream object instance of the resource to save
     * @param folder:        String - Sub folder path
     * @param fileName:     String - File name to save
     * @return path of the saved file, or null if it fails to save
     */
    fun saveFile(inputStream: InputStream, folder: String, fileName: String): String? {
        // Create the sub folder if it does not exist yet
        val targetFolder = File(dirPath + "/" + folder) // name of folder
        if (!targetFolder.exists()) {
            targetFolder.mkdirs()
        }

        val file = File(targetFolder.absolutePath + "/" + fileName)
        return FileUtil.saveFile(inputStream, file)
    }

    fun removeAll() {
        val targetFolder = File(dirPath)
        if (targetFolder.exists()) {
            // Deletes the folder with its contents, then recreates it empty so later saves still
            // find it. Does nothing when the folder is absent.
            targetFolder.deleteRecursively()
            targetFolder.mkdir()
        }
    }
}
