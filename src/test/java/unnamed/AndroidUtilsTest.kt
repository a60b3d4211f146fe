/*
 * Robolectric tests that pin the Android helpers: scanning folders for .bin files, view visibility
 * and layout params, reveal and shared-duration animators, themed colour lookup, the shared bitmap
 * cache, thread and StrictMode guards, image facts read from a Uri, and enabling components. Tests
 * that animate advance the main looper's fake clock through idle instead of sleeping, so a 100 ms
 * animation has finished after idle(200).
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.concurrent.Callable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AndroidUtilsTest {
    /**
     * A fresh folder for each test, removed afterwards, for the file and image tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Advances the paused main looper by ms of fake time, running animation frames and posted work
     * that fall due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun collectBinFilesFindsNestedNonEmptyBinFiles() {
        // The tree covers every case collectBinFiles must sort out: a top-level and a nested .bin,
        // an empty .bin and a non-.bin file; only the first two are expected.
        val dir = tmp.newFolder()
        File(dir, "sub").mkdir()
        File(dir, "a.bin").writeText("a")
        File(dir, "sub/b.bin").writeText("b")
        File(dir, "empty.bin").createNewFile()
        File(dir, "c.txt").writeText("c")
        val found = ArrayList<BinFile>()
        collectBinFiles(found, dir)
        // Compared as sets of paths, so the test holds whatever order the directory listing gives.
        assertEquals(setOf(File(dir, "a.bin").path, File(dir, "sub/b.bin").path), found.map { it.path }.toSet())
    }

    @Test
    fun collectBinFilesLogsAnUnreadableFolder() {
        // Overriding canRead makes the folder look unreadable without changing its real
        // permissions.
        val dir = object : File(tmp.newFolder().path) {
            override fun canRead() = false
        }
        collectBinFiles(ArrayList(), dir)
        // The expected message is the path with the text appended directly, with no separator,
        // logged at warn level.
        assertTrue(ShadowLog.getLogs().any { it.type == Log.WARN && it.msg == dir.path + "Permission Denied" })
    }

    @Test
    fun showHideAndFade() {
        val view = View(app)
        view.makeGone()
        assertEquals(View.GONE, view.visibility)
        view.makeVisible()
        assertEquals(View.VISIBLE, view.visibility)
        view.alpha = 0.3f
        // Alpha reads 0 right after the call, then reaches the 0.5 target once 200 ms of looper
        // time cover the 100 ms duration.
        view.animateAlpha(null, 0.5f, 100)
        assertEquals(0f, view.alpha)
        idle(200)
        assertEquals(0.5f, view.alpha)
    }

    @Test
    fun sizeAView() {
        val view = View(app)
        view.layoutParams = ViewGroup.MarginLayoutParams(10, 20).apply {
            marginStart = 1; topMargin = 2; marginEnd = 3; bottomMargin = 4
        }
        view.requestNewSize(30, 40)
        // The nulls leave topMargin and marginEnd at 2 and 3, while start and bottom become 5 and
        // 6, so only the sides given are replaced.
        view.applyMargin(5, null, null, 6)
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(30, 40, 5, 2, 3, 6),
            listOf(params.width, params.height, params.marginStart, params.topMargin, params.marginEnd, params.bottomMargin))
        // Both sizes become MATCH_PARENT (-1) and all four margins 0, on the same params object
        // read before.
        view.makeViewMatchParent()
        assertEquals(listOf(-1, -1, 0, 0, 0, 0),
            listOf(params.width, params.height, params.marginStart, params.topMargin, params.marginEnd, params.bottomMargin))
        // Plain LayoutParams have no margins, so applyMargin must keep this very object rather
        // than swap in a new one.
        val plain = ViewGroup.LayoutParams(1, 2)
        view.layoutParams = plain
        view.applyMargin(5, 5, 5, 5)
        assertSame(plain, view.layoutParams)
    }

    @Test
    fun isPartiallyVisibleComparesVisibleRectangles() {
        val parent = FrameLayout(app)
        val inside = View(app)
        val clipped = View(app)
        parent.addView(inside)
        parent.addView(clipped)
        // Children are laid out by hand: inside lies wholly within the 100x100 parent, while
        // clipped spans 50..150, so only its top-left quarter shows.
        parent.layout(0, 0, 100, 100)
        inside.layout(0, 0, 50, 50)
        clipped.layout(50, 50, 150, 150)
        // A null view is not partially visible, and neither is a fully visible one.
        assertFalse(null.isPartiallyVisible())
        assertFalse(inside.isPartiallyVisible())
        assertTrue(clipped.isPartiallyVisible())
    }

    class RevealView(context: Context) : View(context), RevealAnimatable {
        override var revealInfo: RevealAnimatable.RevealInfo? = null
    }

    @Test
    fun createRevealAnimatorCarriesTheRevealToTheRadius() {
        val view = RevealView(app)
        // Places the view in a set-up activity's content before the animator is built and started.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        // Starts from centre (0,0) with radius 0; after the run the values must land exactly on
        // the end values 5, 6 and 20.
        view.revealInfo = RevealAnimatable.RevealInfo(0f, 0f, 0f)
        val animator = createRevealAnimator(view, 5f, 6f, 20f)
        assertTrue(animator is AnimatorSet)
        animator.setDuration(100).start()
        idle(200)
        assertEquals(listOf(5f, 6f, 20f), view.revealInfo!!.let { listOf(it.centerX, it.centerY, it.radius) })
    }

    @Test
    fun createRevealAnimatorNeedsARevealInfo() {
        // A view whose revealInfo is still null makes createRevealAnimator throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { createRevealAnimator(RevealView(app), 0f, 0f, 1f) }
    }

    @Test
    fun playTogetherWithSharedDurationAddsASpacerFirst() {
        // The first animator spans 100 ms of delay plus 300 ms, 400 in all; the second spans 250
        // ms.
        val animators = mutableListOf<Animator>(
            ValueAnimator.ofInt(0, 1).apply { startDelay = 100; duration = 300 },
            ValueAnimator.ofInt(0, 1).apply { duration = 250 })
        val set = AnimatorSet()
        playTogetherWithSharedDuration(set, animators)
        // Three children: the two animators plus one added by playTogetherWithSharedDuration; the
        // first animator's duration becomes 400, its former delay plus duration.
        assertEquals(3, set.childAnimations.size)
        assertEquals(400L, animators[0].duration)
    }

    @Test
    fun getColorStateListReadsResourceOrValue() {
        val attrs = intArrayOf(android.R.attr.textColor)
        val fromResource = app.obtainStyledAttributes(android.R.style.TextAppearance_Material, attrs)
        val colors = app.getColorStateList(fromResource, 0)!!
        // Here textColor holds a resource id, which is read back with getResourceId to build the
        // expected list.
        val expected = app.resources.getColorStateList(fromResource.getResourceId(0, 0), app.theme)
        assertTrue(colors.isStateful)
        assertEquals(expected.defaultColor, colors.defaultColor)
        // This style's textColor is checked against a single default colour, 0xff999999, which the
        // helper must return as a list.
        val fromValue = app.obtainStyledAttributes(android.R.style.TextAppearance_StatusBar_EventContent, attrs)
        assertEquals(0xff999999.toInt(), app.getColorStateList(fromValue, 0)!!.defaultColor)
    }

    @Test
    fun getInstanceSharesOneCacheOnTheApplicationContext() {
        // Clears the shared instance so that this test builds the cache afresh, whatever ran
        // before it.
        instance = null
        // Called on a wrapper, the cache still holds the application itself as its context, and a
        // later call on the application returns the same object.
        val cache = ContextWrapper(app).getInstance()
        assertSame(app, cache.contextProvider.context)
        assertSame(cache, app.getInstance())
    }

    @Test
    fun checkNotMainThreadRefusesOnlyTheMainThread() {
        // Robolectric runs tests on the main looper thread, so the check throws here and passes on
        // a new thread.
        assertThrows(IllegalStateException::class.java) { checkNotMainThread("main") }
        var error: Throwable? = null
        // runCatching captures any throw on the worker so the assertion runs on the test thread;
        // join makes the write to error visible here.
        Thread { error = runCatching { checkNotMainThread("worker") }.exceptionOrNull() }.apply { start(); join() }
        assertNull(error)
    }

    /**
     * NATIVE graphics mode gives real PNG encoding and decoding, so the 3x2 size survives the
     * round trip through the file.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageFactsFromAUri() {
        val image = tmp.newFile("a.png")
        image.outputStream().use { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = tmp.newFile("a.txt").apply { writeText("not an image") }
        assertEquals(3, app.getImageWidth(Uri.fromFile(image)))
        assertEquals(2, app.getImageHeight(Uri.fromFile(image)))
        // A file that doesn't decode as an image gives -1 for both dimensions.
        assertEquals(-1, app.getImageWidth(Uri.fromFile(text)))
        assertEquals(-1, app.getImageHeight(Uri.fromFile(text)))
        // The text "not an image" is 12 bytes, and getAvailableBytes reports exactly that.
        assertEquals(12.0, app.getAvailableBytes(Uri.fromFile(text)), 0.0)
    }

    @Test
    fun enableComponentEnablesOnlyWhatIsNotEnabled() {
        val pm = app.packageManager
        // Three starting states: not declared at all, explicitly disabled, and declared with the
        // default state.
        val undeclared = ComponentName(app, "a.Undeclared")
        val disabled = ComponentName(app, "a.Disabled")
        val declared = ComponentName(app, "a.Declared")
        shadowOf(pm).addActivityIfNotPresent(declared)
        pm.setComponentEnabledSetting(disabled, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        for (name in listOf(undeclared, disabled, declared)) enableComponent(pm, name, PackageManager.GET_ACTIVITIES)
        // The undeclared and disabled components end up explicitly enabled, while the declared one
        // stays at DEFAULT, so enableComponent wrote nothing for it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(undeclared))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(disabled))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(declared))
    }

    @Test
    fun callInLaxStrictModeRestoresThePolicy() {
        val strict = StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build()
        StrictMode.setThreadPolicy(strict)
        // Inside the callable the thread policy is LAX; after it returns the strict policy is
        // back. Policies are compared by their toString form.
        assertEquals(StrictMode.ThreadPolicy.LAX.toString(), Callable { StrictMode.getThreadPolicy().toString() }.callInLaxStrictMode())
        assertEquals(strict.toString(), StrictMode.getThreadPolicy().toString())
        // An exception from the callable comes out with its own type, and the strict policy is
        // restored on that path as well.
        assertThrows(IOException::class.java) { Callable<Unit> { throw IOException() }.callInLaxStrictMode() }
        assertEquals(strict.toString(), StrictMode.getThreadPolicy().toString())
    }

    @Test
    fun isLollipopOrLaterOnThisSdk() {
        // Holds under the SDK level that Robolectric runs this test at.
        assertTrue(isLollipopOrLater())
    }
}
