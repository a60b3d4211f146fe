package unnamed

import android.animation.TypeEvaluator
import android.util.Property

/** A view whose circular reveal [createRevealAnimator] animates. */
interface RevealAnimatable {
    var revealInfo: RevealInfo?

    class RevealInfo(val centerX: Float, val centerY: Float, val radius: Float)

    object RevealProperties {
        /** Reads and writes a view's [revealInfo]. */
        @JvmField
        val REVEAL: Property<RevealAnimatable, RevealInfo> =
            object : Property<RevealAnimatable, RevealInfo>(RevealInfo::class.java, "revealInfo") {
                override fun get(view: RevealAnimatable): RevealInfo? = view.revealInfo

                override fun set(view: RevealAnimatable, value: RevealInfo?) {
                    view.revealInfo = value
                }
            }
    }

    object RevealTypes {
        /** Moves centre and radius linearly from one [RevealInfo] to another. */
        @JvmField
        val EVALUATOR = TypeEvaluator<RevealInfo> { fraction, start, end ->
            RevealInfo(start.centerX.lerpFloat(end.centerX, fraction),
                start.centerY.lerpFloat(end.centerY, fraction), start.radius.lerpFloat(end.radius, fraction))
        }
    }
}
