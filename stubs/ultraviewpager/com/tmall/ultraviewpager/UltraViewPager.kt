// Stand-in for com.tmall.ultraviewpager (UltraViewPager): the library is not served. A FrameLayout
// holding a support ViewPager, with an adapter, horizontal scrolling, an endless loop over the
// pages and auto scroll while the view is attached to a window.
package com.tmall.ultraviewpager

import android.content.Context
import android.database.DataSetObserver
import android.os.Handler
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class UltraViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /** Only horizontal paging is offered (the support ViewPager's own direction). */
    enum class ScrollMode { HORIZONTAL }

    private val viewPager = ViewPager(context)
    private var infiniteLoop = false
    private var autoScrollInterval = 0
    private val autoScrollHandler = Handler(Looper.getMainLooper())
    private val advance = object : Runnable {
        override fun run() {
            val count = viewPager.adapter?.count ?: 0
            if (count > 1) {
                val next = viewPager.currentItem + 1
                if (next < count) viewPager.currentItem = next
                else viewPager.setCurrentItem(startPosition(), false)
            }
            autoScrollHandler.postDelayed(this, autoScrollInterval.toLong())
        }
    }

    init {
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    var adapter: PagerAdapter? = null
        set(value) {
            field = value
            applyAdapter()
        }

    /**
     * The mode passed in is ignored and paging stays horizontal, whereas UltraViewPager also
     * offers a vertical scroll mode.
     */
    fun setScrollMode(scrollMode: ScrollMode) {
    }

    fun setInfiniteLoop(enable: Boolean) {
        if (infiniteLoop != enable) {
            infiniteLoop = enable
            applyAdapter()
        }
    }

    /** Moves to the next page every intervalMs; 0 stops. */
    fun setAutoScroll(intervalMs: Int) {
        autoScrollInterval = intervalMs
        autoScrollHandler.removeCallbacks(advance)
        if (intervalMs > 0 && isAttachedToWindow) autoScrollHandler.postDelayed(advance, intervalMs.toLong())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoScrollInterval > 0) {
            autoScrollHandler.removeCallbacks(advance)
            autoScrollHandler.postDelayed(advance, autoScrollInterval.toLong())
        }
    }

    override fun onDetachedFromWindow() {
        autoScrollHandler.removeCallbacks(advance)
        super.onDetachedFromWindow()
    }

    private fun applyAdapter() {
        val pages = adapter
        viewPager.adapter = if (pages != null && infiniteLoop) LoopAdapter(pages) else pages
        if (pages != null && infiniteLoop) viewPager.setCurrentItem(startPosition(), false)
    }

    /** With the loop on, paging starts in the middle so both directions have room. */
    private fun startPosition(): Int {
        val loop = viewPager.adapter as? LoopAdapter ?: return 0
        val real = loop.pages.count
        return if (real == 0) 0 else (loop.count / 2) - (loop.count / 2) % real
    }

    /** Repeats the pages of the given adapter many times over. */
    private class LoopAdapter(val pages: PagerAdapter) : PagerAdapter() {
        init {
            pages.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() = notifyDataSetChanged()
            })
        }

        override fun getCount(): Int = if (pages.count <= 1) pages.count else pages.count * REPEAT

        override fun isViewFromObject(view: View, item: Any): Boolean = pages.isViewFromObject(view, item)

        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            pages.instantiateItem(container, position % pages.count)

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) =
            pages.destroyItem(container, position % pages.count, item)

        override fun startUpdate(container: ViewGroup) = pages.startUpdate(container)

        override fun finishUpdate(container: ViewGroup) = pages.finishUpdate(container)

        override fun getItemPosition(item: Any): Int = POSITION_NONE
    }

    private companion object {
        const val REPEAT = 1000
    }
}
