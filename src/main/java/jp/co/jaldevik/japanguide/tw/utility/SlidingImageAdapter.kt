package jp.co.jaldevik.japanguide.tw.utility

import android.content.Context
import android.widget.ImageView
import jp.co.jaldevik.japanguide.tw.adapter.BannerAdapter

/**
 * Tutorial pages shown during the data download: one ImageView per drawable id, fitted whole.
 */
class SlidingImageAdapter(context: Context, images: ArrayList<Int>) :
    BannerAdapter(images, ImageView.ScaleType.FIT_CENTER)
