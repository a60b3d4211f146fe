/*
 * Plain JUnit tests for the helpers that need no Android runtime: hashing, unique file names,
 * split names, byte-size text, pager listeners, primitive boxing, preconditions, geometry,
 * little-endian reads, waiting on PendingTask, stack-trace text, XOR, tint modes, listening
 * executors, colon joins and the status rules. The await tests carry timeouts because await blocks
 * until the task completes, so a broken completion path fails instead of hanging.
 */
package unnamed

import android.graphics.PorterDuff
import com.google.common.util.concurrent.ListeningScheduledExecutorService
import com.google.common.util.concurrent.MoreExecutors
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun computeSha256DigestHashesFilesInOrder() {
        val files = mutableListOf(tmp.newFile(), tmp.newFile())
        files[0].writeText("ab")
        files[1].writeText("c")
        // One string covers both files, hashed in list order; the expected value is compared as
        // given.
        assertEquals("ungWv48Bz-pBQUDeXa4iI7ADYaOWF3qctBD_YfIAFa0", computeSha256Digest(files))
    }

    @Test
    fun createUniqueFileTakesTheFirstFreeName() {
        val dir = File(tmp.root, "new")
        // The folder doesn't exist yet; createUniqueFile creates it and returns the name unchanged
        // while it is free.
        assertEquals(File(dir, "a.txt"), createUniqueFile(dir.path, "a.txt"))
        assertTrue(dir.isDirectory)
        File(dir, "a.txt").createNewFile()
        File(dir, "a(1).txt").createNewFile()
        // With a.txt and a(1).txt taken, asking for a(1).txt gives a(2).txt: the number goes past
        // the taken ones instead of nesting a second suffix.
        assertEquals(File(dir, "a(2).txt"), createUniqueFile(dir.path, "a(1).txt"))
        File(dir, "b").createNewFile()
        // A name with no extension gets the number at its very end.
        assertEquals(File(dir, "b(1)"), createUniqueFile(dir.path, "b"))
    }

    @Test
    fun getSplitNameNamesEachSplit() {
        // In the cases shown, the part before the dash names the module, with base becoming empty,
        // and the part after names the config, with master meaning none; a suffix after an
        // underscore is dropped.
        assertEquals("", File("base-master.apk").getSplitName())
        assertEquals("config.de", File("base-de.apk").getSplitName())
        assertEquals("feature", File("feature-master.apk").getSplitName())
        assertEquals("feature.config.xhdpi", File("feature-xhdpi_2.apk").getSplitName())
        // base.jar, with no dash and no .apk, throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { File("base.jar").getSplitName() }
    }

    @Test
    fun formatByteSizePicksTheUnit() {
        // Even 512 bytes is shown in KB, as 0.5KB, with one decimal place and units 1024 apart.
        assertEquals("0.5KB", formatByteSize(512.0))
        assertEquals("1.5KB", formatByteSize(1536.0))
        assertEquals("1.5MB", formatByteSize(1.5 * 1024 * 1024))
        assertEquals("2.0GB", formatByteSize(2.0 * 1024 * 1024 * 1024))
    }

    @Test
    fun addOnPageChangeListenerRegistersAForwardingListener() {
        val added = ArrayList<ViewPagerHost.PageChangeListenerHandle>()
        val host = object : ViewPagerHost {
            override fun addListener(listener: ViewPagerHost.PageChangeListenerHandle) {
                added += listener
            }
        }
        val calls = ArrayList<String>()
        // Wraps the three lambdas in a forwarding listener, registers it with the host and returns
        // it; the scroll lambda gets only the position.
        val handle = host.addOnPageChangeListener({ calls += "selected $it" }, { calls += "scrolled $it" },
            { calls += "state $it" })
        handle.onPageSelected(2)
        handle.onPageScrolled(3, 0.5f, 10)
        handle.onPageScrollStateChanged(1)
        assertEquals(listOf("selected 2", "scrolled 3", "state 1"), calls)
        // With no arguments every callback does nothing, yet the listener is still registered, as
        // added[1].
        host.addOnPageChangeListener().apply { onPageSelected(0); onPageScrolled(0, 0f, 0); onPageScrollStateChanged(0) }
        assertEquals(listOf(handle, added[1]), added)
    }

    @Test
    fun javaObjectTypeBoxesPrimitives() {
        for (type in listOf(Int::class, Double::class, Byte::class, Char::class, Long::class, Boolean::class,
                Float::class, Short::class)) {
            // Each primitive class maps to its box, for example int to Integer.
            assertEquals(type.javaObjectType, ClassDescriptorImpl(type.javaPrimitiveType!!).javaObjectType)
        }
        // void maps to Void, and a reference class maps to itself.
        assertEquals(Void::class.java, ClassDescriptorImpl(Void.TYPE).javaObjectType)
        assertEquals(String::class.java, ClassDescriptorImpl(String::class.java).javaObjectType)
    }

    @Test
    fun preconditionsThrowOnFailure() {
        assertEquals("a", checkNotNullReference("a"))
        assertThrows(NullPointerException::class.java) { checkNotNullReference<String>(null) }
        checkProvidesNotNull("a")
        assertThrows(NullPointerException::class.java) { checkProvidesNotNull(null) }
        checkCondition(true, "unused")
        // The IllegalStateException carries exactly the given text as its message.
        assertEquals("bad", assertThrows(IllegalStateException::class.java) { checkCondition(false, "bad") }.message)
    }

    @Test
    fun geometry() {
        // Lerp from 1.0 to 0.5 at fraction 0.5: 1.0 + (0.5 - 1.0) * 0.5 = 0.75.
        assertEquals(0.75f, 1.0f.lerpFloat(0.5f, 0.5f))
        // Points (1,1) and (4,5) give dx 3 and dy 4, so the distance is 5.
        assertEquals(5f, distanceBetween(1f, 1f, 4f, 5f))
    }

    @Test
    fun littleEndianReads() {
        // 0x34 then 0x12 read little-endian give 0x1234 at offset 1; four 0xFF bytes at offset 3
        // give 4294967295, read as unsigned, which needs a Long.
        val bytes = byteArrayOf(0, 0x34, 0x12, -1, -1, -1, -1)
        assertEquals(0x1234, bytes.readUInt16(1))
        assertEquals(4294967295L, bytes.readUInt32(3))
    }

    @Test(timeout = 5000)
    fun awaitReturnsAResultSetBeforeOrLater() {
        // A task completed before await returns at once; the second task completes 50 ms later on
        // another thread while await blocks.
        assertEquals("a", await(PendingTask<String>().apply { setResult("a") }))
        val task = PendingTask<String>()
        Thread { Thread.sleep(50); task.setResult("b") }.start()
        assertEquals("b", await(task))
    }

    @Test(timeout = 5000)
    fun awaitFailsWithTheTasksCause() {
        val cause = IOException()
        // await wraps the task's exception in an ExecutionException, keeping the same instance as
        // its cause.
        assertSame(cause, assertThrows(ExecutionException::class.java) { await(failedTask<String>(cause)) }.cause)
        val task = PendingTask<String>()
        Thread { Thread.sleep(50); task.setException(cause) }.start()
        assertSame(cause, assertThrows(ExecutionException::class.java) { await(task) }.cause)
        // A null task throws NullPointerException.
        assertThrows(NullPointerException::class.java) { await<String>(null) }
    }

    @Test
    fun getStackTraceStringSkipsUnknownHosts() {
        // null gives an empty string, as does a throwable with an UnknownHostException two causes
        // deep.
        assertEquals("", getStackTraceString(null))
        assertEquals("", getStackTraceString(RuntimeException(IOException(UnknownHostException()))))
        assertTrue(getStackTraceString(RuntimeException("boom")).startsWith("java.lang.RuntimeException: boom"))
    }

    @Test
    fun xorBytesTwiceGivesTheInput() {
        val input = byteArrayOf(1, 2, -1)
        val once = xorBytes(input, 0x0F)
        // XOR with 0x0F flips the low four bits: 1 becomes 14, 2 becomes 13, and -1 (0xFF) becomes
        // 0xF0, which is -16; a second pass restores the input.
        assertArrayEquals(byteArrayOf(14, 13, -16), once)
        assertArrayEquals(input, xorBytes(once, 0x0F))
    }

    @Test
    fun toPorterDuffModeMapsTintModes() {
        val modes = mapOf(3 to PorterDuff.Mode.SRC_OVER, 5 to PorterDuff.Mode.SRC_IN, 9 to PorterDuff.Mode.SRC_ATOP,
            14 to PorterDuff.Mode.MULTIPLY, 15 to PorterDuff.Mode.SCREEN, 16 to PorterDuff.Mode.ADD)
        // Each of 3, 5, 9, 14, 15 and 16 maps to its mode whatever the default is.
        modes.forEach { (value, mode) -> assertEquals(mode, value.toPorterDuffMode(null)) }
        // 4 is not among them, so the default passed in comes back.
        assertEquals(PorterDuff.Mode.XOR, 4.toPorterDuffMode(PorterDuff.Mode.XOR))
    }

    @Test
    fun wrapListeningExecutorGivesListeningFutures() {
        val plain = Executors.newSingleThreadExecutor().wrapListeningExecutor()
        val listened = CountDownLatch(1)
        val future = plain.submit(Callable { 42 })
        future.addListener({ listened.countDown() }, MoreExecutors.directExecutor())
        // The listener fires once the submitted task has run, which shows the wrapper returns
        // listening futures.
        assertTrue(listened.await(5, TimeUnit.SECONDS))
        assertEquals(42, future.get())
        // Wrapping an executor that is already listening returns it unchanged.
        assertSame(plain, plain.wrapListeningExecutor())
        val scheduled = Executors.newSingleThreadScheduledExecutor().wrapListeningExecutor()
        // A scheduled executor wraps to a listening scheduled one, so schedule is available on the
        // result.
        assertEquals("x", (scheduled as ListeningScheduledExecutorService).schedule(Callable { "x" }, 1, TimeUnit.MILLISECONDS).get())
        plain.shutdown()
        scheduled.shutdown()
    }

    @Test
    fun joinWithColons() {
        // A null part is written as the text "null", with each part joined by a colon.
        assertEquals("a:null", "a".joinWithColon(null))
        assertEquals("a:b:null", "a".joinWithColons("b", null))
    }

    @Test
    fun downloadStatusRules() {
        // Statuses are plain ints; each list pins which of 0 to 9 a predicate accepts.
        assertEquals(listOf(1, 2, 3, 7), (0..9).filter(::isActiveStatus))
        assertEquals(listOf(4, 5, 6), (0..9).filter(::isFinalStatus))
        assertEquals(listOf(2, 3, 7), (0..9).filter(::isDownloadStatus))
        // canTransition(5, x) accepts every x but 5; 6 excludes 5 and 6; 4 excludes only itself.
        assertEquals(listOf(0, 1, 2, 3, 4, 6, 7, 8, 9), (0..9).filter { canTransition(5, it) })
        assertEquals(listOf(0, 1, 2, 3, 4, 7, 8, 9), (0..9).filter { canTransition(6, it) })
        assertEquals(listOf(0, 1, 2, 3, 5, 6, 7, 8, 9), (0..9).filter { canTransition(4, it) })
        // From 3 only 1, 2, 7 and 8 are allowed, from 2 only 1 and 8, and from 1 and 7 nothing.
        assertEquals(listOf(1, 2, 7, 8), (0..9).filter { canTransition(3, it) })
        assertEquals(listOf(1, 8), (0..9).filter { canTransition(2, it) })
        assertEquals(emptyList<Int>(), (0..9).filter { canTransition(1, it) || canTransition(7, it) })
    }
}
