/*
 * Feeds a ViewPager one page per drawable id. instantiateItem builds an ImageView, adds it to the
 * container and returns it as the page key. isViewFromObject matches that same view, and
 * destroyItem removes it, so no view is kept between visits.
 */
package jp.co.jaldevik.japanguide.tw.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * Banner pages: one full-size ImageView per drawable id, in the given order.
 */
open class BannerAdapter(
    private val images: List<Int>,
    private val scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
) : PagerAdapter() {

    override fun getCount(): Int = images.size

    /**
     * The page key is the view itself, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = scaleType
        imageView.setImageResource(images[position])
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
