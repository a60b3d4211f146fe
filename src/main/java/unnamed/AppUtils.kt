/*
 * Collects small helpers used across the app: scanning directories for ".bin" files and hashing
 * file contents, applying a binary patch, adjusting view layout and animations, probing images
 * behind content URIs, waiting on a PendingTask, and integer status checks. The only shared
 * mutable state is the nullable top-level fields; Context.getInstance fills instance on first use
 * under a class lock. applyPatch reads opcodes and hands each one to copyLiteralBytes or
 * copyPatchedBytes, passing one shared 16 KiB buffer and the number of output bytes still allowed.
 * await blocks until a task completes and then lets getResult turn a failure into an
 * ExecutionException.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ComponentInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.StrictMode
import android.util.Base64
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

@JvmField
var flagOne: Boolean? = null

@JvmField
var flagTwo: Boolean? = null

@JvmField
var flagThree: Boolean? = null

/**
 * Stays null until the first Context.getInstance call creates the cache; that call reads and
 * writes this field only while holding the lock on Singletons::class.java.
 */
@JvmField
var instance: BitmapCache? = null

@JvmField
var preferences: SharedPreferences? = null

@JvmField
var secondaryPreferences: SharedPreferences? = null

/** Recursively collects every non-empty ".bin" file below [file] into [list]. */
fun collectBinFiles(list: ArrayList<BinFile>, file: File) {
    // A root that is not a directory adds nothing, even if its own name ends in ".bin".
    if (file.isDirectory) {
        println(StringBuilder("Searching directory ... ").append(file.absoluteFile).toString())
        if (file.canRead()) {
            // Recursion happens inside the loop, so a subdirectory's files are appended before any
            // siblings that come after it in listFiles order.
            for (child in file.listFiles()) {
                if (child.isDirectory) {
                    collectBinFiles(list, child)
                } else if (child.name.endsWith(".bin") && child.length() > 0L) {
                    list.add(BinFile(child.absoluteFile.toString()))
                }
            }
        } else {
            // An unreadable directory is logged and its whole subtree is skipped; the search
            // carries on with its siblings.
            val message = file.absoluteFile.toString() + "Permission Denied"
            AppLog.shared.log(message)
        }
    }
}

/** Formats a number of bytes to a human readable String. */
fun formatByteSize(bytes: Double): String {
    // Each step divides by 1024, so even values under 1 KB print in KB: 512 bytes gives "0.5KB",
    // 1536 gives "1.5KB" and 5242880 gives "5.0MB". String.format uses the default locale, so the
    // decimal separator can be a comma.
    val kb = bytes / 1024
    val mb = kb / 1024
    val gb = mb / 1024
    var str: String
    if (kb < 1024.0) {
        str = String.format("%.1f", kb) + "KB"
    } else if (mb < 1024.0) {
        str = String.format("%.1f", mb) + "MB"
    } else {
        str = String.format("%.1f", gb) + "GB"
    }
    return str
}

/** SHA-256 over the contents of all files, encoded as URL-safe Base64 without padding or wrapping. */
@Throws(IOException::class, NoSuchAlgorithmException::class)
fun computeSha256Digest(list: MutableList<File>): String {
    // One digest runs over all files in list order with no marker between them, so files "ab" and
    // "c" hash the same as files "a" and "bc", and reordering the list changes the result.
    val messageDigest: MessageDigest = MessageDigest.getInstance("SHA256")
    val buffer = ByteArray(8192)
    for (file in list) {
        FileInputStream(file).use { fileInputStream ->
            var read: Int
            // The loop ends only on -1 (end of file); a read of zero bytes just repeats.
            do {
                read = fileInputStream.read(buffer)
                if (read > 0) {
                    messageDigest.update(buffer, 0, read)
                }
            } while (read != -1)
        }
    }
    // A 32-byte digest encodes to 43 characters once padding is dropped.
    return Base64.encodeToString(messageDigest.digest(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}

fun ViewPagerHost.addOnPageChangeListener(
    onSelected: PageSelectedFn? = null,
    onScroll: PageScrollFn? = null,
    onScrollStateChanged: PageScrollFn? = null
): ViewPagerHost.PageChangeListenerHandle {
    // All three callbacks are optional and share one listener object, which is registered here and
    // returned as the handle.
    val listener = PageChangeListenerImpl(onSelected,
            onScroll, onScrollStateChanged)
    addListener(listener)
    return listener
}

/**
 * @param animDuration in milliseconds unit
 */
fun View.animateAlpha(startValue: Float?, endValue: Float?, animDuration: Long) {
    // A null start or end value means 0f, so animateAlpha(null, 1f, 300) fades in from fully
    // transparent. Alpha is set at once, so the fade starts from startValue rather than from the
    // current alpha.
    alpha = startValue ?: 0f
    clearAnimation()
    animate().alpha(endValue ?: 0f).setDuration(animDuration)
        .start()
}

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}

/** Clears all margins and makes the view match its parent in both directions. */
fun View.makeViewMatchParent() {
    applyMargin(0, 0, 0, 0)
    requestNewSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}

fun View.requestNewSize(width: Int, height: Int) {
    layoutParams.width = width
    layoutParams.height = height
    // Assigning the params back through the setter makes the view request a new layout, which
    // applies the width and height changed in place above.
    layoutParams = layoutParams
}

/** Sets the given margins; a null value keeps the current margin. */
fun View.applyMargin(startMargin: Int?, topMargin: Int?, endMargin: Int?, bottomMargin: Int?) {
    // A view whose params carry no margins is left unchanged.
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        val params = layoutParams as ViewGroup.MarginLayoutParams
        // Start and end margins are relative, so they map to left or right depending on layout
        // direction.
        params.marginStart = startMargin ?: params.marginStart
        params.topMargin = topMargin ?: params.topMargin
        params.marginEnd = endMargin ?: params.marginEnd
        params.bottomMargin = bottomMargin ?: params.bottomMargin
        layoutParams = params
    }
}

/**
 * Copies copyLength bytes of source, starting at inputOffset, into output. outputLength is the
 * number of output bytes still allowed, and buffer must hold at least min(copyLength, 16384)
 * bytes.
 */
@Throws(IOException::class)
fun copyPatchedBytes(buffer: ByteArray, input: PatchSource, output: OutputStream, inputOffset: Long, copyLength: Int,
    outputLength: Long) {
    if (copyLength < 0) throw IOException("copyLength negative")
    if (inputOffset < 0L) throw IOException("inputOffset negative")
    val length: Long = copyLength.toLong()
    if (length > outputLength) throw IOException("Output length overrun")
    try {
        PatchSlice(input, inputOffset, length).openStream().use { stream ->
            var remaining: Int = copyLength
            while (remaining > 0) {
                val readSize: Int = Math.min(remaining, 16384)
                var offset = 0
                // A single read may return fewer bytes than asked, so this loop fills the whole
                // chunk before writing it. For example, copyLength 40000 is written as 16384,
                // 16384 and 7232 bytes.
                while (offset < readSize) {
                    val read = stream.read(buffer, offset, readSize - offset)
                    if (read == -1) throw IOException("truncated input stream")
                    offset += read
                }
                output.write(buffer, 0, readSize)
                remaining -= readSize
            }
        }
    } catch (e: EOFException) {
        // An EOFException from the slice is rethrown as an IOException, so callers only need to
        // handle IOException.
        throw IOException("patch underrun", e)
    }
}

/**
 * Works like copyPatchedBytes, but the bytes come from the patch stream itself. readFully throws
 * EOFException when the patch ends early, and that is rethrown as "patch underrun".
 */
@Throws(IOException::class)
fun copyLiteralBytes(buffer: ByteArray, input: DataInputStream, output: OutputStream, copyLength: Int,
    outputLength: Long) {
    if (copyLength < 0) throw IOException("copyLength negative")
    if (copyLength > outputLength) throw IOException("Output length overrun")
    var remaining: Int = copyLength
    while (remaining > 0) {
        try {
            val readSize: Int = Math.min(remaining,  16384  )
            input.readFully(buffer,  0  ,
                readSize)
            output.write(buffer,  0  ,
                readSize)
            remaining -= readSize
        } catch (ignored: EOFException) {
            throw IOException("patch underrun")
        }
    }
}

/**
 * Applies a patch read from [input] on top of [source] and writes the result to [output].
 * Opcode 0 ends the patch, 247/248 copy literal bytes from the patch, 249..255 copy a range of
 * [source]; any other opcode is itself the number of literal bytes that follow.
 */
fun applyPatch(source: PatchSource, input: InputStream, output: OutputStream, outputLength: Long) {
    // One buffer is shared by every copy step; its 16384 size matches the chunk size both helpers
    // use.
    val buffer = ByteArray(16384)
    // DataInputStream reads multi-byte fields big-endian.
    val patch = DataInputStream(BufferedInputStream(input,  4096))
    // The header is a 4-byte magic followed by a one-byte version that must be 4. Either mismatch
    // throws PatchFormatException before any output is written.
    val magic: Int = patch.readInt()
    // 0xD1FFD1FF
    if (magic != -771763713) throw PatchFormatException("Unexpected magic=" +
            String.format("%x", magic))
    val version: Int = patch.read()
    if (version != 4) throw PatchFormatException("Unexpected version=" + version)
    try {
        var total: Long = 0
        while (true) {
            // Recomputed before every opcode, so each copy is checked against the output space
            // left after the copies before it.
            val remaining: Long = outputLength - total
            val opcode: Int = patch.read()
            // The patch must end with opcode 0; reaching end of stream first is an error.
            if (opcode == -1) throw IOException("Patch file overrun")
            if (opcode == 0) break
            val size: Int
            val inputOffset: Long
            val copyLength: Int
            when (opcode) {
                247 -> {
                    // Opcode 247 is followed by an unsigned 2-byte length, so it can carry up to
                    // 65535 literal bytes.
                    val diffSize: Int = patch.readUnsignedShort()
                    copyLiteralBytes(buffer, patch, output, diffSize, remaining)
                    size = diffSize
                }
                248 -> {
                    // Opcodes 249 to 255 differ only in field widths. Offset and length are 2 and
                    // 1 bytes for 249, 2 and 2 for 250, 2 and 4 for 251, 4 and 1 for 252, 4 and 2
                    // for 253, 4 and 4 for 254, and 8 and 4 for 255.
                    val diffSize: Int = patch.readInt()
                    copyLiteralBytes(buffer, patch, output, diffSize, remaining)
                    size = diffSize
                }
                249 -> {
                    inputOffset = patch.readUnsignedShort().toLong()
                    copyLength = patch.read()
                    if (copyLength == -1) throw IOException("Unexpected end of patch")
                    copyPatchedBytes(buffer, source, output, inputOffset,  copyLength,
                        remaining)
                    size = copyLength
                }
                250 -> {
                    inputOffset = patch.readUnsignedShort().toLong()
                    copyLength = patch.readUnsignedShort()
                    copyPatchedBytes(buffer, source, output, inputOffset,  copyLength, remaining)
                    size = copyLength
                }
                251 -> {
                    inputOffset = patch.readUnsignedShort().toLong()
                    copyLength = patch.readInt()
                    copyPatchedBytes(buffer, source, output, inputOffset,  copyLength, remaining)
                    size = copyLength
                }
                252 -> {
                    // readInt is signed, so a 4-byte offset of 2^31 or more becomes negative and
                    // copyPatchedBytes rejects it.
                    inputOffset = patch.readInt().toLong()
                    copyLength = patch.read()
                    if (copyLength == -1) throw IOException("Unexpected end of patch")
                    copyPatchedBytes(buffer, source, output, inputOffset,  copyLength, remaining)
                    size = copyLength
                }
                253 -> {
                    inputOffset = patch.readInt().toLong()
                    copyLength = patch.readUnsignedShort()
                    copyPatchedBytes(buffer, source, output, inputOffset,  copyLength, remaining)
                    size = copyLength
                }
                254 -> {
                    inputOffset = patch.readInt().toLong()
                    copyLength = patch.readInt()
                    copyPatchedBytes(buffer, source, output, inputOffset,  copyLength, remaining)
                    size = copyLength
                }
                255 -> {
                    inputOffset = patch.readLong()
                    copyLength = patch.readInt()
                    copyPatchedBytes(buffer, source, output, inputOffset,  copyLength, remaining)
                    size = copyLength
                }
                else -> {
                    // Opcodes 1 to 246 are their own length: byte 5 means the next five patch
                    // bytes are copied to output unchanged.
                    copyLiteralBytes(buffer, patch, output,  opcode,  remaining)
                    size = opcode
                }
            }
            total += size.toLong()
        }
    } finally {
        // Flushing in finally pushes out the bytes already written even when a later opcode fails.
        output.flush()
    }
}

/**
 * Converts a [ClassDescriptor] to the boxed Java corresponding [Class].
 */
@Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
val <T> ClassDescriptor<T>.javaObjectType: Class<T>
    get() {
        // Any ClassDescriptor that is not a ClassDescriptorImpl fails this cast with
        // ClassCastException.
        val thisClass: Class<*> = (this as ClassDescriptorImpl).jClass
        if (!thisClass.isPrimitive) {
            return thisClass as Class<T>
        }
        // Maps a primitive by name to its wrapper: a descriptor whose jClass is int yields
        // java.lang.Integer, and void yields java.lang.Void.
        val boxed: Class<*> = when (thisClass.name) {
            "double" -> java.lang.Double::class.java
            "int" -> java.lang.Integer::class.java
            "byte" -> java.lang.Byte::class.java
            "char" -> java.lang.Character::class.java
            "long" -> java.lang.Long::class.java
            "void" -> java.lang.Void::class.java
            "boolean" -> java.lang.Boolean::class.java
            "float" -> java.lang.Float::class.java
            "short" -> java.lang.Short::class.java
            else -> thisClass
        }
        return boxed as Class<T>
    }

/**
 * Returns true when the view's global visible rectangle differs from its local visible rectangle.
 */
fun View?.isPartiallyVisible(): Boolean {
    // A null receiver returns false.
    if (this != null) {
        val globalRect = Rect()
        getGlobalVisibleRect(globalRect)
        val localRect = Rect()
        getLocalVisibleRect(localRect)
        // Rect equality compares all four edges. Only the two filled rectangles are compared; the
        // booleans the getters return are not consulted.
        if (globalRect != localRect) {
            return true
        }
    }
    return false
}

fun Context.getInstance(): BitmapCache {
    // The lock makes sure that concurrent first callers end up sharing a single BitmapCache.
    synchronized(Singletons::class.java) {
        var cache = instance
        if (cache == null) {
            cache = BitmapCache(AppContextProvider
                    (applicationContext ?: this))
            instance = cache
        }
        return cache
    }
}

fun checkNotMainThread(exceptionMessage :String) {
    // A thread with no Looper has a null myLooper and passes the check.
    if (Looper.getMainLooper() == Looper.myLooper()) throw IllegalStateException(exceptionMessage)
}

/**
 * Fraction 0 returns this and 1 returns endValue. 1.0f.lerpFloat(0.5f, 0.5f) is 0.75f.
 */
fun Float.lerpFloat(endValue: Float, fraction: Float): Float =
    (1 - fraction) * this + fraction * endValue

/**
 * @param uri unique identifier for content
 */
fun Context.getImageWidth(uri: Uri): Int {
    val options = BitmapFactory.Options()
    // With inJustDecodeBounds only the header is decoded: decodeStream returns null and allocates
    // no pixels, but it fills outWidth.
    options.inJustDecodeBounds = true
    return try {
        contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        options.outWidth
    } catch (e: Exception) {
        e.printStackTrace()
        -1
    }
}

/**
 * @param uri unique identifier for content
 */
@Throws(IOException::class)
fun Context.getAvailableBytes(uri: Uri): Double =
    contentResolver.openInputStream(uri)!!.use { it.available().toDouble() }

/**
 * @param uri unique identifier for content
 */
fun Context.getImageHeight(uri: Uri): Int {
    // Same bounds-only decode as getImageWidth, but failures return -1 without printing anything.
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    return try {
        contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        options.outHeight
    } catch (e: Exception) {
        -1
    }
}

/**
 * Straight-line distance: (0,0) to (3,4) gives 5.
 */
fun distanceBetween(x1: Float, y1: Float, x2: Float, y2: Float): Float =
    Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()

/** Reads a little-endian unsigned 32-bit value. */
fun ByteArray.readUInt32(offset: Int): Long {
    // For bytes 01 00 00 80, low is 0x0001 and the high half shifted left by 16 is Int 0x80000001,
    // which is negative. Masking after toLong restores 2147483649.
    val low = readUInt16(offset)
    return ((readUInt16(offset + 2) shl 16) or low).toLong() and 0xFFFFFFFFL
}

/** Reads a little-endian unsigned 16-bit value. */
fun ByteArray.readUInt16(offset: Int): Int {
    // The 0xFF masks remove sign extension, so bytes 0x34 0x12 read as 0x1234 rather than as a
    // negative value.
    val low = this[offset].toInt() and 0xFF
    return ((this[offset + 1].toInt() and 0xFF) shl 8) or low
}

/**
 * @param view target view to apply the animator on.
 * @param centerX x coordinate of the reveal center.
 * @param centerY y coordinate of the reveal center.
 * @param endRadius end radius of the center circle.
 * @return the reveal animator instance.
 */
fun createRevealAnimator(view: RevealAnimatable, centerX: Float, centerY: Float,
    endRadius: Float): Animator {
    // With one target value, ObjectAnimator animates the REVEAL property from its current
    // RevealInfo to the target through EVALUATOR.
    val revealAnimator: Animator = ObjectAnimator.ofObject(view, RevealAnimatable.RevealProperties.REVEAL,
        RevealAnimatable.RevealTypes.EVALUATOR, RevealAnimatable.RevealInfo(centerX, centerY, endRadius))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // On API 21 and later, the current RevealInfo supplies the starting radius of the platform
        // circular reveal, which then plays alongside the property animation.
        val revealInfo = view.revealInfo
            ?: throw IllegalStateException("Caller must set a non-null RevealInfo before calling this.")
        val startRadius = revealInfo.radius
        // The RevealAnimatable must also be a View, or this cast throws ClassCastException.
        val viewAnimator = ViewAnimationUtils.createCircularReveal(view as View,
                centerX.toInt(), centerY.toInt(), startRadius, endRadius)
        val set = AnimatorSet()
        set.playTogether(revealAnimator, viewAnimator)
        return set
    } else {
        return revealAnimator
    }
}

/** Enables the component unless it is already enabled, explicitly or by its manifest default. */
fun enableComponent(pm: PackageManager, componentName: ComponentName, flags: Int) {
    // An explicit ENABLED setting returns early and an explicit DISABLED setting goes straight to
    // enabling. Any other state is checked against the package's component info first.
    val enabledState = pm.getComponentEnabledSetting(componentName)
    if (enabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
        return
    }
    if (enabledState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
        val packageName = componentName.packageName
        val className = componentName.className
        try {
            // GET_DISABLED_COMPONENTS makes components that are disabled in the manifest appear in
            // the lists. Only activities, services and providers are searched; if the class is not
            // found, the code falls through to the enabling call.
            val infos = pm.getPackageInfo(packageName, flags or PackageManager.GET_DISABLED_COMPONENTS)
                .let { listOf<Array<out ComponentInfo>?>(it.activities, it.services, it.providers) }
            var componentInfo: ComponentInfo? = null
            loop@
            for (ci in infos) {
                if (ci == null) continue
                for (c in ci) {
                    if (c.name == className) {
                        componentInfo = c
                        break@loop
                    }
                }
            }

            // isEnabled combines the component's own manifest flag with its application's enabled
            // flag.
            if (componentInfo != null && componentInfo.isEnabled) {
                return
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
    }

    // DONT_KILL_APP keeps the app's process running while the setting changes.
    pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP)
}

/** Returns a file in [directory] named [fileName], or "name(n).ext" with the first free n. */
fun createUniqueFile(directory: String, fileName: String): File {
    // A name with no dot has no extension, so "a" leads to "a(1)".
    val dotIndex = fileName.lastIndexOf('.').let { if (it < 0) fileName.length else it }
    // ext keeps the dot, for example ".txt".
    val ext = fileName.substring(dotIndex)
    var name = fileName.substring(0, dotIndex)
    try {
        // Strips a trailing "(n)", so "a(2).txt" numbers its copies from the base "a". An empty
        // base, or a ")" with no "(", throws inside the try and the name is kept as it is.
        if (name[name.length - 1] == ')') {
            name = name.substring(0, name.lastIndexOf("("))
        }
    } catch (e: Exception) {
    }
    var result = File(directory, fileName)
    // The parent is directory itself, and it is created when it does not exist yet.
    if (!result.parentFile.exists()) {
        result.parentFile.mkdirs()
    }
    var i = 1
    // The first check uses fileName unchanged, and later candidates count up from 1: if "a.txt"
    // and "a(1).txt" exist, the result is "a(2).txt". The file itself is not created.
    while (result.exists()) {
        result = File(directory, "$name($i)$ext")
        i++
    }
    return result
}

fun <T> checkNotNullReference(reference: T?): T {
    if (reference == null) {
        throw NullPointerException("null reference")
    }
    return reference
}

@Throws(InterruptedException::class, ExecutionException::class)
fun <ResultT> await(task: PendingTask<ResultT>?): ResultT {
    if (task == null) {
        throw NullPointerException("Task must not be null")
    }
    // A task that has already completed is read without attaching listeners.
    if (task.isComplete()) {
        return getResult(task)
    }
    val listener = AwaitListener()
    // The immediate runner calls the listener on whichever thread completes the task, releasing
    // the latch. The caller then blocks with no timeout until success or failure, and an interrupt
    // ends the wait with InterruptedException.
    task.addSuccessListener(TaskRunners.immediate, listener)
    task.addFailureListener(TaskRunners.immediate, listener)
    listener.latch.await()
    return getResult(task)
}

@Throws(ExecutionException::class)
fun <ResultT> getResult(task: PendingTask<ResultT>): ResultT {
    if (!task.isSuccessful()) {
        // A failed task's exception becomes the cause of the ExecutionException.
        throw ExecutionException(task.getException())
    }
    return task.getResult()
}

fun <ResultT> failedTask(exception: Exception): PendingTask<ResultT> {
    // The returned task has already failed, so isComplete is true and await goes straight to
    // getResult, which throws.
    val task = PendingTask<ResultT>()
    task.setException(exception)
    return task
}

/** Returns the stack trace as text, or "" for null and for failures caused by an unknown host. */
fun getStackTraceString(throwable: Throwable?): String {
    if (throwable == null) {
        return ""
    }
    // An UnknownHostException anywhere in the cause chain suppresses the whole trace, not only
    // when it is the outermost throwable.
    var cause: Throwable? = throwable
    while (cause != null) {
        if (cause is UnknownHostException) {
            return ""
        }
        cause = cause.cause
    }
    val stringWriter = StringWriter()
    val printWriter = PrintWriter(stringWriter)
    // printStackTrace also writes the "Caused by" and suppressed sections.
    throwable.printStackTrace(printWriter)
    printWriter.flush()
    return stringWriter.toString()
}

/** Plays the animators together, padded by an empty animator spanning the longest delay plus duration. */
fun playTogetherWithSharedDuration(set: AnimatorSet, animators: MutableList<Animator>) {
    // The span is the largest startDelay plus duration: animators at 100+300 and 0+250 give 400
    // ms.
    var totalDuration = 0L
    for (i in 0 until animators.size) {
        val animator = animators[i]
        totalDuration = Math.max(totalDuration, animator.startDelay + animator.duration)
    }
    // ofInt(0, 0) changes nothing on screen. It is inserted at index 0 of the caller's own list,
    // so that list grows by one.
    val spacer: Animator = ValueAnimator.ofInt(0, 0)
    spacer.duration = totalDuration
    animators.add(0, spacer)
    set.playTogether(animators)
}

/**
 * Each byte is XORed with the low 8 bits of k into a new array, leaving the input unchanged.
 * Applying it twice with the same k gives back the original bytes.
 */
fun xorBytes(b: ByteArray, k: Int): ByteArray {
    val xor = ByteArray(b.size)
    for (i in b.indices){
        xor[i] = ((b[i].toInt()) xor k).toByte()
    }
    return xor
}

/**
 * Returns the color state list for the attribute, resolving it through [ColorResources] when a
 * resource id is given.
 */
fun Context.getColorStateList(attributes: TypedArray, index: Int): ColorStateList? {
    // A resource id goes through ColorResources first. If there is no id, or the lookup returns
    // null, the TypedArray's own color state list is used.
    if (attributes.hasValue(index)) {
        val resourceId = attributes.getResourceId(index, 0)
        if (resourceId != 0) {
            ColorResources.getColorStateList(this, resourceId)
                ?.also { return it }
        }
    }

    return attributes.getColorStateList(index)
}

/** Maps the integer value of a tint mode attribute to its respective PorterDuff.Mode value. */
fun Int.toPorterDuffMode(defaultMode: PorterDuff.Mode?): PorterDuff.Mode? = when(this) {
    3 -> PorterDuff.Mode.SRC_OVER
    5 -> PorterDuff.Mode.SRC_IN
    9 -> PorterDuff.Mode.SRC_ATOP
    14 -> PorterDuff.Mode.MULTIPLY
    15 -> PorterDuff.Mode.SCREEN
    16 -> PorterDuff.Mode.ADD
    else ->  defaultMode
}

/**
 * ListeningExecutorService is checked first so an executor that already listens is never wrapped
 * again. Scheduled executors keep their scheduling ability.
 */
fun ExecutorService.wrapListeningExecutor(): ListeningExecutorService = when(this) {
    is ListeningExecutorService ->  this
    is ScheduledExecutorService -> MoreExecutors.listeningDecorator(this)
    else -> MoreExecutors.listeningDecorator(this)
}

/**
 * Runs the given [Callable] with a LAX thread policy and restores the previous policy afterwards.
 */
@Throws(Exception::class)
fun <T> Callable<T>.callInLaxStrictMode(): T {
    // The old policy is captured before the try, so finally restores it even when call throws.
    val oldPolicy = StrictMode.getThreadPolicy()
    return try {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
        this@callInLaxStrictMode.call()
    } finally {
        StrictMode.setThreadPolicy(oldPolicy)
    }
}

fun File.getSplitName(): String {
    // Anything that is not an ".apk" file is rejected.
    if (!name.endsWith(".apk")) {
        throw IllegalArgumentException("Non-apk found in splits directory.")
    }
    // The regex removes an optional "_digits" suffix together with ".apk", so
    // "feature-master_2.apk" becomes "feature-master".
    var rawSplitName = name.replaceFirst(Regex("(_\\d+)?\\.apk"), "")
    if (rawSplitName == "base-master") return ""
    // "base-xxhdpi" becomes "config.xxhdpi". "feature-en" becomes "feature.config.en", and
    // "feature-master" becomes "feature.config.master", which the second replace reduces to
    // "feature".
    rawSplitName = if (rawSplitName.startsWith("base-")) {
        rawSplitName.replace("base-", "config.")
    } else {
        rawSplitName.replace("-", ".config.")
            .replace(".config.master", "")
    }
    return rawSplitName
}

/**
 * A null other is appended as the text "null", and the buffer capacity counts those four
 * characters: "a".joinWithColon(null) gives "a:null".
 */
fun String.joinWithColon(other: String?): String = StringBuilder(length + 1 + other.toString().length).append(this).append(":").append(other).toString()

fun String.joinWithColons(one: String?, two: String?): String = StringBuilder(length + 2 + one.toString().length + two.toString().length).append(this).append(":").append(one).append(":").append(two).toString()

fun <T> checkProvidesNotNull(objectToCheck: T) {
    if (objectToCheck == null) {
        throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
    }
}

/**
 * A null errorMessage gives an exception whose message is the text "null".
 */
fun checkCondition(condition: Boolean, errorMessage: Any?) {
    if (!condition) {
        throw IllegalStateException(errorMessage.toString())
    }
}

fun isLollipopOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

/**
 * Values 1, 2, 3 and 7 count as active. isDownloadStatus accepts the subset 2, 3 and 7, and
 * isFinalStatus accepts 4, 5 and 6, which do not overlap the active values.
 */
fun isActiveStatus(status: Int): Boolean = status == 1 || status == 7 || status == 2 || status == 3

fun isFinalStatus(status: Int): Boolean = status == 5 || status == 6 || status == 4

fun isDownloadStatus(status: Int): Boolean = status == 2 || status == 7 || status == 3

/**
 * From 4 or 5, any different value is allowed. From 6, anything except 6 and 5 is allowed. From 3,
 * only 1, 2, 7 or 8 are allowed, and from 2 only 1 or 8. Every other start, including 1 and 7,
 * returns false, so canTransition(3, 2) is true while canTransition(2, 3) is false.
 */
fun canTransition(state: Int, newState: Int): Boolean {
    if (state == 5 && newState != 5)
        return true
    if (state == 6 && newState != 6 && newState != 5)
        return true
    if (state == 4 && newState != 4)
        return true
    if (state == 3 && (newState == 2 || newState == 7 || newState == 1 || newState == 8))
        return true
    return state == 2 && (newState == 1 || newState == 8)
}
