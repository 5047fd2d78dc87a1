/*
 * Persists one update-state snapshot per namespace as UTF-8 JSON in an AtomicFile under the app's
 * no-backup directory. Reads and writes run on the IO dispatcher and are serialized by one mutex,
 * so a read never overlaps a write on this instance. Read failures are split: I/O problems throw
 * UpdateStorageException, while undecodable or oversized content yields an empty state and sets
 * readError.
 */
package com.alnonor.appupdate.storage

import android.content.Context
import android.util.AtomicFile
import com.alnonor.appupdate.api.ErrorCode
import com.alnonor.appupdate.api.StoredUpdateState
import com.alnonor.appupdate.api.UpdateError
import com.alnonor.appupdate.api.UpdateStateStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException

internal class AtomicUpdateStateStore(context: Context, namespace: String) : UpdateStateStore {
    init {
        // Any namespace outside these three throws IllegalArgumentException, so the path segment
        // below can only take one of three values.
        require(namespace in setOf("production", "debug-sandbox", "integration"))
    }
    private val file = AtomicFile(
        File(context.applicationContext.noBackupFilesDir, "app-update/$namespace/state.json")
    )
    private val mutex = Mutex()
    /**
     * Cleared at the start of every read and set only by invalid(); volatile so other threads see
     * the latest outcome.
     */
    @Volatile override var readError: UpdateError? = null; private set
    override suspend fun read() = withContext(Dispatchers.IO) { mutex.withLock {
        readError = null
        // An oversized file fails the require in readBytesLimited with IllegalArgumentException
        // and is therefore reported as invalid, not as an I/O error.
        try { file.openRead().use { UpdateStateJson.decode(it.readBytesLimited().toString(Charsets.UTF_8)) } }
        catch (_: FileNotFoundException) {
            // A missing file means no state yet; an existing but unopenable file is an I/O failure.
            if (file.baseFile.exists()) throw UpdateStorageException(UpdateError(ErrorCode.STORE_IO), IOException("Cannot read state"))
            StoredUpdateState()
        } catch (_: JSONException) { invalid() } catch (_: IllegalArgumentException) { invalid() } catch (error: IOException) { throw UpdateStorageException(UpdateError(ErrorCode.STORE_IO), error) }
    } }
    override suspend fun write(snapshot: StoredUpdateState) { withContext(Dispatchers.IO) { mutex.withLock {
        // encode always writes version 1, so a snapshot claiming another version is rejected
        // before the file is touched.
        require(snapshot.storageVersion == 1)
        val bytes = UpdateStateJson.encode(snapshot).toByteArray(Charsets.UTF_8)
        // Same 1 MiB limit as on read, so anything written can be read back; exceeding it throws
        // before startWrite and leaves the old file intact.
        require(bytes.size <= 1048576) { "State exceeds limit" }
        try {
            val out = file.startWrite()
            // failWrite discards the partial new file so the last committed state stays readable;
            // the rethrown IOException is wrapped by the outer catch.
            try { out.write(bytes); file.finishWrite(out) }
            catch (error: IOException) { file.failWrite(out); throw error }
        } catch (error: IOException) { throw UpdateStorageException(UpdateError(ErrorCode.STORE_IO), error) }
    } } }
    /**
     * Returns an empty state instead of throwing so callers can proceed, while readError records
     * why nothing was loaded.
     */
    private fun invalid(): StoredUpdateState { readError = UpdateError(ErrorCode.INVALID_DATA, "Invalid update state snapshot"); return StoredUpdateState() }
    // Reads one byte past the limit so an oversized file is detected rather than truncated.
    private fun InputStream.readBytesLimited(): ByteArray = readBytesUpTo(1048576 + 1).also {
        require(it.size <= 1048576)
    }
    private fun InputStream.readBytesUpTo(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // Each read asks only for the bytes still allowed, e.g. with 1048577 as limit and 1048576
        // already read it requests 1, so output never exceeds the limit.
        while (output.size() < limit) {
            val count = read(buffer, 0, minOf(buffer.size, limit - output.size()))
            if (count < 0) break
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }
}
