/*
 * Shows a six-page swipeable tutorial with a circle page indicator, records a page view in
 * analytics on creation, and closes itself from a skip link or a done button. A
 * FragmentPagerAdapter supplies one TutorialFragment per page index, and a page-change listener
 * swaps the bottom bar for the done button on the last page. The page count in the adapter and the
 * last-page index in the listener must stay in step.
 */
package jp.co.jaldevik.japanguide.tw.ui.tutorial

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.viewpagerindicator.CirclePageIndicator
import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper

class TutorialActivity : BaseActivity(), TutorialFragment.OnTutorialFragmentInteractionListener {
    lateinit var mPresenter: TutorialContract.Presenter

    override fun onStop() {
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onTutorialFragmentInteraction() {
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial_layout)

        // Goes through the helper's shared analytics instance, so
        // FirebaseAnalyticsHelper.initialize must already have run, or this call throws.
        FirebaseAnalyticsHelper.logEvent(this,FirebaseAnalyticsHelper.CATEGORY_PAGE,"Tutorial")

        val pagerAdapter = TutorialPagerAdapter(supportFragmentManager)

        val mPager = findViewById(R.id.vg_tutorial) as ViewPager
        mPager.adapter = pagerAdapter

        val indicator = findViewById(R.id.indicator) as CirclePageIndicator
        // CirclePageIndicator requires the pager to have an adapter, so it is attached only after
        // mPager.adapter is set.
        indicator.setViewPager(findViewById(R.id.vg_tutorial) as ViewPager)

        (findViewById(R.id.vg_tutorial) as ViewPager).currentItem = 0

        (findViewById(R.id.vg_tutorial) as ViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Index 5 is the last of the adapter's six pages (0 to 5). This listener runs only on
            // later page changes, so the layout sets the initial visibility of btn_done and
            // layout_bottom.
            override fun onPageSelected(position: Int) {
                // The done button replaces the bottom bar on the last page
                if (position == 5) {
                    (findViewById(R.id.btn_done) as Button).visibility = View.VISIBLE
                    (findViewById(R.id.layout_bottom) as RelativeLayout).visibility = View.GONE
                } else {
                    (findViewById(R.id.btn_done) as Button).visibility = View.GONE
                    (findViewById(R.id.layout_bottom) as RelativeLayout).visibility = View.VISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        (findViewById(R.id.btn_skip) as TextView).setOnClickListener(object : View.OnClickListener{
            // Skip and done both end the tutorial only by finishing the activity, with nothing
            // stored here.
            override fun onClick(v: View) {
                finish()
            }
        })

        (findViewById(R.id.btn_done) as Button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * Builds pages lazily, passing each page index to TutorialFragment.newInstance.
     */
    class TutorialPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {
        companion object {
            /**
             * ViewPager requests getItem only for indices 0 to NUM_ITEMS-1, and onPageSelected
             * treats index 5 as the last page.
             */
            private var NUM_ITEMS = 6
        }

        override fun getCount(): Int {
            return NUM_ITEMS
        }

        /**
         * Positions 0 to 5 each get a fragment built from their own index; any other index returns
         * null, which getCount keeps from being requested.
         */
        override fun getItem(position: Int): Fragment ?{
            when(position) {
                0 -> return TutorialFragment.newInstance(position)
                1 -> return TutorialFragment.newInstance(position)
                2 -> return TutorialFragment.newInstance(position)
                3 -> return TutorialFragment.newInstance(position)
                4 -> return TutorialFragment.newInstance(position)
                5 -> return TutorialFragment.newInstance(position)
            }
            return null
        }

        /**
         * Titles are zero-based, so position 2 becomes "Page 2".
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return "Page " + position
        }
    }
}
