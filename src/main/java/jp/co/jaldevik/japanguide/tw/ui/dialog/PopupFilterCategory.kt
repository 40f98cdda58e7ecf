/*
 * A popup window that lets the user pick a category from a two-level list built from locally
 * stored categories. Construction inflates the layout, groups root categories with their children,
 * adds "all" entries, and logs an analytics event. Tapping a root row reports it through
 * itemClick, then either slides its children into view or, if it has none, reports it again as a
 * final choice. The back button slides the root list back in. mSelectedCat is handed to both
 * adapters so they can mark the current choice.
 */
package jp.co.jaldevik.japanguide.tw.ui.dialog

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.PopupWindow
import android.widget.TextView

import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.adapter.FilterCategoryAdapter
import jp.co.jaldevik.japanguide.tw.adapter.FilterSubCategoryAdapter
import jp.co.jaldevik.japanguide.tw.model.local.CategoryModel
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.dalrilor.taskis.data.local.BaseLocal

class PopupFilterCategory(context: Context, var itemClick: FilterSubCategoryAdapter.SubCateClick, var mSelectedCat: CategoryModel?) : PopupWindow(),
    FilterCategoryAdapter.GenreLargeClick {
    private var context: Context = context
    lateinit var rvCategory: RecyclerView
    lateinit var rvSubCategory: RecyclerView
    lateinit var btnBack: View
    lateinit var mDialogTitle: TextView

    /** Animation  */
    lateinit var mSlideInRight: Animation
    lateinit var mSlideOutRight: Animation
    lateinit var mSlideInLeft: Animation
    lateinit var mSlideOutLeft: Animation

    init {
        initLayout()
    }

    /**
     * Called by FilterCategoryAdapter for a root row. The selection is replaced only when the
     * current choice is not a child of this row. For example, if the selected child has parentId
     * "5", tapping root "5" keeps that child selected in the new sub-list.
     */
    override fun onClick(item: CategoryModel, pos: Int) {
        if (mSelectedCat?.parentId != item.id) {
            mSelectedCat = item
            itemClick.onSubCateClick(item, false)
        }

        // A non-empty list opens the second level. An empty list makes the root itself the final
        // pick, reported with true.
        val listSubCategory = item.listSubCategory!!
        if (listSubCategory.isNotEmpty()) {
            // A new adapter is built on each tap so it receives this root's children and the
            // selection as it stands after the check above.
            rvSubCategory.adapter =
                    FilterSubCategoryAdapter(
                        listSubCategory,
                        context,
                        itemClick,
                        mSelectedCat
                    )
            rvSubCategory.setHasFixedSize(true)
            rvSubCategory.layoutManager = LinearLayoutManager(context)
            // onClick reuses the same RecyclerView on every tap, so the divider is added only once
            // rather than stacking.
            if (rvSubCategory.itemDecorationCount == 0) {
                rvSubCategory.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            }
            mDialogTitle.text = item.nameEn
            btnBack.visibility = View.VISIBLE
            // Root list leaves to the left while the children enter from the left animation set.
            // The back button plays the mirrored right-hand pair.
            rvCategory.startAnimation(mSlideOutLeft)
            rvCategory.visibility = View.GONE
            rvSubCategory.startAnimation(mSlideInLeft)
            rvSubCategory.visibility = View.VISIBLE
        } else {
            itemClick.onSubCateClick(item, true)
        }
    }

    /**
     * Runs once from init. It configures the window, wires the back button, loads the animations,
     * and builds the root list.
     */
    private fun initLayout() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_popup_filter, null)
        contentView = view
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        // Gives the focusable popup a non-null background so outside touches and the back key can
        // dismiss it.
        setBackgroundDrawable(BitmapDrawable())

        btnBack = contentView.findViewById(R.id.btn_back)
        mDialogTitle = contentView.findViewById(R.id.popup_title)
        mDialogTitle.text = this@PopupFilterCategory.context.getString(R.string.text_category)
        btnBack.visibility = View.GONE

        // The listener only runs after construction, so the animations and rvCategory assigned
        // later in this method are already set when it fires.
        btnBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                btnBack.visibility = View.GONE
                mDialogTitle.text = context.getString(R.string.text_category)
                rvCategory.startAnimation(mSlideInRight)
                rvCategory.visibility = View.VISIBLE
                rvSubCategory.startAnimation(mSlideOutRight)
                rvSubCategory.visibility = View.GONE
            }
        })

        mSlideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
        mSlideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right)
        mSlideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left)
        mSlideOutLeft = AnimationUtils.loadAnimation(context, R.anim.slide_out_left)
        rvSubCategory = contentView.findViewById(R.id.rv_sub_filter_condition)

        val mListCategory = BaseLocal.loadListCategory(context)
        val list = arrayListOf<CategoryModel>()

        if (mListCategory != null) {
            val listCategory = mListCategory.mListCategory!!
            // Roots are entries with a null parentId. Their children are the entries whose
            // parentId equals the root's id, kept in stored order.
            listCategory.forEach { itemCate ->
                if (itemCate.parentId == null) {
                    var mLstSubCate = listCategory.filter {
                        itemCate.id == it.parentId
                    }.toMutableList()

                    if (mLstSubCate.isNotEmpty()) {
                        // An "all" row is prepended only when a root has two or more children.
                        // Children A and B become [All, A, B], while a single child A stays [A].
                        // The "all" row points to the same mutable list, so that list then also
                        // contains the row itself.
                        if (mLstSubCate.size > 1) {
                            mLstSubCate.add(0, CategoryModel().apply {
                                nameEn = this@PopupFilterCategory.context.getString(R.string.text_all)
                                nameKo = this@PopupFilterCategory.context.getString(R.string.text_all)
                                nameTl = this@PopupFilterCategory.context.getString(R.string.text_all)
                                nameZhcn = this@PopupFilterCategory.context.getString(R.string.text_all)
                                nameZhtw = this@PopupFilterCategory.context.getString(R.string.text_all)
                                parentId = itemCate.id
                                listSubCategory = mLstSubCate
                            })
                        }

                        itemCate.listSubCategory = mLstSubCate
                    }

                    list.add(itemCate)
                }
            }

            // A top-level "all" row with id "0" and no parent is always placed first, ahead of the
            // roots.
            list.add(0, CategoryModel().apply {
                nameEn = this@PopupFilterCategory.context.getString(R.string.text_all)
                nameKo = this@PopupFilterCategory.context.getString(R.string.text_all)
                nameTl = this@PopupFilterCategory.context.getString(R.string.text_all)
                nameZhcn = this@PopupFilterCategory.context.getString(R.string.text_all)
                nameZhtw = this@PopupFilterCategory.context.getString(R.string.text_all)
                id = "0"
            })

            rvCategory = contentView.findViewById(R.id.rv_filter_condition)
            rvCategory.adapter = FilterCategoryAdapter(list, context, this, mSelectedCat)
            rvCategory.setHasFixedSize(true)
            rvCategory.layoutManager = LinearLayoutManager(context)
            rvCategory.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            // Logged once per popup, and only when stored category data was found.
            FirebaseAnalyticsHelper.logEvent(context, FirebaseAnalyticsHelper.CATEGORY_PAGE, "Category Popover")
        }
    }
}
