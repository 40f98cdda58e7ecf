/*
 * Backs a ViewPager of store photos. Each page is a new center-cropped ImageView that Glide fills
 * from a file path, or from the noimage drawable for the NO_IMAGE marker. destroyItem removes that
 * same view when the pager drops the page.
 */
package jp.co.jaldevik.japanguide.tw.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import jp.co.jaldevik.japanguide.tw.R

/**
 * Store image pages. Each entry is an absolute image file path under APP_DIR, or "no_image" for
 * the placeholder page shown when the store has no image.
 */
class SlidingImageAdapter(private val context: Context, private val urls: ArrayList<String>) : PagerAdapter() {

    companion object {
        const val NO_IMAGE = "no_image"
    }

    override fun getCount(): Int = urls.size

    /**
     * The page key is the view itself, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(context)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val url = urls[position]
        // The marker is compared by value, so any entry equal to "no_image" takes this branch and
        // is never loaded as a path.
        if (url == NO_IMAGE) {
            Glide.with(context).load(R.drawable.noimage).into(imageView)
        } else {
            // A file that is missing or cannot be decoded shows the same placeholder.
            val options: RequestOptions = RequestOptions()
                .placeholder(R.drawable.noimage)
                .error(R.drawable.noimage)
            // The placeholder shows while the file is read and decoded, and the view is added to
            // the container at once without waiting for the image.
            Glide.with(context).applyDefaultRequestOptions(options)
                .load(url)
                .into(imageView)
        }
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
