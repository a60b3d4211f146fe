package unnamed

typealias PageSelectedFn = (position: Int) -> Unit

/** Takes a scroll position, or a scroll state for onScrollStateChanged. */
typealias PageScrollFn = (Int) -> Unit

/** The caller's pager, which takes page-change listeners. */
interface ViewPagerHost {
    fun addListener(listener: PageChangeListenerHandle)

    interface PageChangeListenerHandle {
        fun onPageSelected(position: Int)
        fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
        fun onPageScrollStateChanged(state: Int)
    }
}

/** Forwards each callback to its function when that is not null. */
class PageChangeListenerImpl(
    private val onSelected: PageSelectedFn?,
    private val onScroll: PageScrollFn?,
    private val onScrollStateChanged: PageScrollFn?
) : ViewPagerHost.PageChangeListenerHandle {
    override fun onPageSelected(position: Int) {
        onSelected?.invoke(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        onScroll?.invoke(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
        onScrollStateChanged?.invoke(state)
    }
}
