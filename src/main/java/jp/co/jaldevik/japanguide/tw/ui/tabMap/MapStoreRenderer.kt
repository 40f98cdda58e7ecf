/*
 * Extends the clustering library's renderer. A single store gets a category pin, and a group gets
 * a shared pin with its count drawn on it. Every rendered marker gets an InfoWindow tag holding
 * the fragment that shows its content. getResId chooses a drawable from the store type and the
 * category's parent id. getBitmap caches resized pins in a companion map shared by all renderer
 * instances. Cluster icons are decoded again for each cluster because each shows its own count.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabMap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

import com.appolica.interactiveinfowindow.InfoWindow
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.model.local.StoreShotageModel
import jp.co.jaldevik.japanguide.tw.utility.BitmapUtils

class MapStoreRenderer(val mapView: MapContract.View,
                       val context: Context,
                       map: GoogleMap,
                       clusterManager: ClusterManager<StoreShotageModel>,
                       val categories: Map<String, CategoryModel>) : DefaultClusterRenderer<StoreShotageModel>(context, map, clusterManager) {

    companion object {
        val markerSpec = InfoWindow.MarkerSpecification(0, 118)

        // Cache of resized pin bitmaps keyed by drawable resource id
        private val mCategoryBitmap = HashMap<Int, Bitmap>()
        /**
         * A new bitmap is decoded on every call and resized to a square whose side is the
         * custom_profile_image dimension in pixels.
         */
        fun decodeBitmap(ctx: Context, resId: Int): Bitmap {
            val size: Int = ctx.resources.getDimensionPixelSize(R.dimen.custom_profile_image)
            val bitmap = BitmapFactory.decodeResource(ctx.resources, resId)
            return BitmapUtils.resize(bitmap, size, size)
        }

        /**
         * The first request for a resource id decodes the pin and stores it; later requests return
         * that same Bitmap object.
         */
        fun getBitmap(ctx: Context, resId: Int): Bitmap {
            if (!mCategoryBitmap.containsKey(resId)) {
                val bitmap = decodeBitmap(ctx, resId)
                mCategoryBitmap.put(resId, bitmap)
            }

            return mCategoryBitmap[resId]!!
        }
    }

    fun getResId(store: StoreShotageModel): Int {
        val categoryId = store.categoryId.toString()

        // Store type "L" comes before any category lookup.
        if (store.storeType == "L") {
            return R.drawable.map_drop_pin
        }

        if (!categories.containsKey(categoryId)) {
            return R.drawable.pin_48_ca_others
        }

        val category = categories[categoryId]
        // A top-level category with no parentId uses its own id, so a category with id "11" and no
        // parent resolves to "11" and gets pin_11_ca_res.
        val parentId = category?.parentId ?: (category?.id ?: "")
        // Type "D" stores get the recommend pin, except under parent "61", which falls through to
        // pin_ca_chance.
        if (store.storeType == "D" && parentId != "61")
            return R.drawable.pin_ca_recommend

        return when (parentId) {
            "1" -> R.drawable.pin_1_ca_sh
            "11" -> R.drawable.pin_11_ca_res
            "30" -> R.drawable.pin_30_ca_explore
            "34" -> R.drawable.pin_34_ca_rel
            "38" -> R.drawable.pin_38_ca_of
            "42" -> R.drawable.pin_42_ca_ac
            "48" -> R.drawable.pin_48_ca_others
            "53" -> R.drawable.pin_53_ca_jcb
            "55" -> R.drawable.pin_55_ca_to
            "61" -> R.drawable.pin_ca_chance
            "recommend" -> R.drawable.pin_ca_recommend
            else -> R.drawable.pin_48_ca_others
        }
    }

    override fun onClusterRendered(cluster: Cluster<StoreShotageModel>?, marker: Marker?) {
        super.onClusterRendered(cluster, marker)

        // The cluster's items go to the list fragment as an array, or as null if the cluster is
        // null.
        val list = cluster?.items?.toTypedArray()
        marker?.tag = InfoWindow(marker, markerSpec, ListStoreInfoFragment.newInstance(mapView, list, categories))
    }

    override fun onClusterItemRendered(clusterItem: StoreShotageModel?, marker: Marker?) {
        super.onClusterItemRendered(clusterItem, marker)

        marker?.tag = InfoWindow(marker, markerSpec, MapStoreInfoFragment.newInstance(mapView, clusterItem))
    }

    override fun onBeforeClusterItemRendered(store: StoreShotageModel?, markerOptions: MarkerOptions?) {
        // The icon comes from the shared cache, so stores with the same drawable share one Bitmap.
        val resId = getResId(store!!)
        if (resId != -1) {
            val bitmap = getBitmap(context, resId)
            markerOptions!!.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }
    }

    //On Before Cluster Render
    override fun onBeforeClusterRendered(cluster: Cluster<StoreShotageModel>, markerOptions: MarkerOptions) {
        val size = cluster.items.size

        // The bitmap is decoded fresh, not taken from the cache, so the count text never marks a
        // shared pin.
        val bitmap = decodeBitmap(context, R.drawable.pin_multiple)
        val canvas = Canvas(bitmap)

        val textMarginBottom = context.resources.getDimension(R.dimen.menu_text_margin_bottom)
        // The count is centred horizontally and raised above the middle by
        // menu_text_margin_bottom.
        drawTextCentred(canvas, size.toString(), bitmap.width / 2f, bitmap.height / 2f - textMarginBottom)
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    }

    override fun shouldRenderAsCluster(cluster: Cluster<StoreShotageModel>?): Boolean {
        // A group of one is drawn as a plain store pin, not as a cluster.
        return cluster != null && cluster.size > 1
    }

    /**
     * textBounds and textPaint are reused across draws rather than allocated for each label.
     */
    private val textBounds = Rect()
    private val textPaint = Paint()

    fun drawTextCentred(canvas: Canvas, text: String, cx: Float, cy: Float) {
        textPaint.textSize = context.resources.getDimension(R.dimen.size_text_16)
        textPaint.color = context.resources.getColor(R.color.colorWhite)
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        // The bounds are measured from the baseline. With top -12 and bottom 0, exactCenterY is
        // -6, so the baseline lands at cy+6 and the glyphs are centred on cy.
        canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), textPaint)
    }
}
