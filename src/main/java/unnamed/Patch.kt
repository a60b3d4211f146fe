package unnamed

import com.google.common.io.ByteStreams
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/** The old bytes that a patch applies to, handed in by the caller. */
interface PatchSource {
    fun length(): Long

    @Throws(IOException::class)
    fun openStream(): InputStream
}

/** The [length] bytes of [source] that start at [offset]. */
class PatchSlice(private val source: PatchSource, private val offset: Long, private val length: Long) {
    @Throws(IOException::class)
    fun openStream(): InputStream {
        if (offset + length > source.length()) {
            throw EOFException("Slice ends past the source's end")
        }
        val stream = source.openStream()
        ByteStreams.skipFully(stream, offset)
        return ByteStreams.limit(stream, length)
    }
}

class PatchFormatException(message: String) : IOException(message)
