/*
 * Feeds hand-built patches to applyPatch against a fixed 100-byte old file whose byte at index i
 * equals i, so each copied byte shows its own offset. The patch helper writes a fixed magic number
 * and a version byte, then the opcode stream from body. apply wraps old as a PatchSource and
 * returns what applyPatch wrote within outputLength.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PatchTest {
    private val old = ByteArray(100) { it.toByte() }

    private fun patch(version: Int = 4, body: DataOutputStream.() -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        // DataOutputStream writes big-endian, so the shorts, ints and longs in each body land in
        // that byte order.
        DataOutputStream(bytes).apply { writeInt(0xD1FFD1FF.toInt()); writeByte(version); body() }
        return bytes.toByteArray()
    }

    private fun apply(patch: ByteArray, outputLength: Long = 100): ByteArray {
        val source = object : PatchSource {
            override fun length() = old.size.toLong()

            override fun openStream() = ByteArrayInputStream(old)
        }
        val output = ByteArrayOutputStream()
        applyPatch(source, ByteArrayInputStream(patch), output, outputLength)
        return output.toByteArray()
    }

    @Test
    fun everyOpcodeWritesTheNewBytes() {
        // A small opcode such as 2 writes that many literal bytes; 247 and 248 take a short or int
        // length and then the literal bytes. Opcodes 249 to 255 copy from old with an offset
        // (short, int or long) and a length (byte, short or int). A copy at offset n yields n,
        // hence 10, 11, 20 and on up to 70, and 0 ends the patch.
        val patch = patch {
            writeByte(2); write(byteArrayOf(-1, -2))
            writeByte(247); writeShort(1); writeByte(-3)
            writeByte(248); writeInt(1); writeByte(-4)
            writeByte(249); writeShort(10); writeByte(2)
            writeByte(250); writeShort(20); writeShort(1)
            writeByte(251); writeShort(30); writeInt(1)
            writeByte(252); writeInt(40); writeByte(1)
            writeByte(253); writeInt(50); writeShort(1)
            writeByte(254); writeInt(60); writeInt(1)
            writeByte(255); writeLong(70); writeInt(1)
            writeByte(0)
        }
        assertArrayEquals(byteArrayOf(-1, -2, -3, -4, 10, 11, 20, 30, 40, 50, 60, 70), apply(patch))
    }

    @Test
    fun badPatchesAreRefused() {
        // A wrong magic number, and a version of 3 instead of 4, are both refused as format
        // errors.
        assertThrows(PatchFormatException::class.java) { apply(byteArrayOf(1, 2, 3, 4, 4, 0)) }
        assertThrows(PatchFormatException::class.java) { apply(patch(version = 3) { writeByte(0) }) }
        // Checks both the IOException and its exact message, so each case is tied to the check
        // that failed.
        fun fails(message: String, outputLength: Long = 100, body: DataOutputStream.() -> Unit) =
            assertEquals(message, assertThrows(IOException::class.java) { apply(patch(body = body), outputLength) }.message)
        // The literal 7 is written, then the patch ends without a terminating 0.
        fails("Patch file overrun") { writeByte(1); writeByte(7) }
        // Three literal bytes against an output limit of 2.
        fails("Output length overrun", 2) { writeByte(3); write(byteArrayOf(1, 2, 3)); writeByte(0) }
        // A 5-byte copy against an output limit of 4.
        fails("Output length overrun", 4) { writeByte(249); writeShort(0); writeByte(5); writeByte(0) }
        // Offset 98 plus length 5 runs past the end of the 100-byte old file.
        fails("patch underrun") { writeByte(249); writeShort(98); writeByte(5); writeByte(0) }
        // Opcode 5 promises five literal bytes, but only 2 follow.
        fails("patch underrun") { writeByte(5); write(byteArrayOf(1, 2)) }
        // An int length of -1, for a literal (248) or for a copy (251), is refused by its sign.
        fails("copyLength negative") { writeByte(248); writeInt(-1) }
        fails("copyLength negative") { writeByte(251); writeShort(0); writeInt(-1) }
    }
}
