package unnamed

import android.content.Context
import android.content.res.ColorStateList

object ColorResources {
    /** The colour state list resource [id], resolved with the context's theme. */
    fun getColorStateList(context: Context, id: Int): ColorStateList? =
        context.resources.getColorStateList(id, context.theme)
}
