package unnamed

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/** Applies a patch to an old file: arguments are the old file, the patch and the new file. */
fun main(args: Array<String>) {
    val (old, patch, new) = args.map(::File)
    val source = object : PatchSource {
        override fun length() = old.length()

        override fun openStream() = FileInputStream(old)
    }
    FileInputStream(patch).use { input ->
        FileOutputStream(new).use { output -> applyPatch(source, input, output, Long.MAX_VALUE) }
    }
    println("${new.name}: ${formatByteSize(new.length().toDouble())}, sha256 ${computeSha256Digest(mutableListOf(new))}")
}
