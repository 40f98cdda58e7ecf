/*
 * Shows one page of a six-page tutorial. newInstance stores a page index under the key "position"
 * in the fragment arguments. onViewCreated reads it back, sets the caption from tutorial_1 to
 * tutorial_6 and loads a matching image with Glide. The image is chosen by testing Utility's
 * language checks in the order isKo, isTl, isZhcn, isZhtw, and it falls back to the en_ drawable.
 * The presenter reaches this fragment through setPresenter, which TutorialPresenter calls from its
 * init block.
 */
package jp.co.jaldevik.japanguide.tw.ui.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.utility.Utility

class TutorialFragment : BaseFragment(), TutorialContract.View {

    /**
     * Called from TutorialPresenter's init block, so the reference is set as soon as a presenter
     * is built for this view.
     */
    override fun setPresenter(presenter: TutorialContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * Null until a presenter registers itself through setPresenter.
     */
    private var mPresenter: TutorialContract.Presenter? = null

    /**
     * Inflates without attaching to the container (attachToRoot false), because the fragment
     * manager adds the returned view itself; the page content is filled in later by onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tutorial_layout, container, false)
        return view
    }

    /**
     * Filling happens here because the view returned from onCreateView exists by now, so
     * requireView() can find tv_tutorial and img_tutorial.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments, or without the "position" key, nothing is set and the page keeps
        // whatever the layout defines.
        if (arguments != null) {
            if (arguments!!.containsKey("position")) {
                val position = arguments!!.getInt("position")
                // Only 0 to 5 have branches; any other index matches none and leaves the text and
                // image as inflated. Each branch uses caption tutorial_(position+1) and the
                // drawable suffix position+1: for example, position 2 gives tutorial_3 and, when
                // isZhcn is the first check that is true, zhcn_3.
                when (position) {
                    0 -> {
                        val tvTutorial : TextView = requireView().findViewById(R.id.tv_tutorial)
                        tvTutorial.text = getString(R.string.tutorial_1)
                        // The checks run in this order and the first true one wins, so if several
                        // language tests were true at once, the earlier one decides the image.
                        if(Utility.isKo()){
                            Glide.with(view).load(R.drawable.ko_1).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isTl()){
                            Glide.with(view).load(R.drawable.tl_1).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhcn()){
                            Glide.with(view).load(R.drawable.zhcn_1).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhtw()){
                            Glide.with(view).load(R.drawable.zhtw_1).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else {
                            // Any language not matched above gets the en_ image, while the caption
                            // still comes from getString and so follows the app's resource locale.
                            Glide.with(view).load(R.drawable.en_1).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        }
                    }
                    // Same pattern as position 0, with tutorial_2 and the _2 drawables.
                    1 -> {
                        val tvTutorial : TextView = requireView().findViewById(R.id.tv_tutorial)
                        tvTutorial.text = getString(R.string.tutorial_2)
                        if(Utility.isKo()){
                            Glide.with(view).load(R.drawable.ko_2).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isTl()){
                            Glide.with(view).load(R.drawable.tl_2).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhcn()){
                            Glide.with(view).load(R.drawable.zhcn_2).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhtw()){
                            Glide.with(view).load(R.drawable.zhtw_2).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else {
                            Glide.with(view).load(R.drawable.en_2).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        }
                    }
                    // Page 3: tutorial_3 with the _3 drawables.
                    2 -> {
                        val tvTutorial : TextView = requireView().findViewById(R.id.tv_tutorial)
                        tvTutorial.text = getString(R.string.tutorial_3)
                        if(Utility.isKo()){
                            Glide.with(view).load(R.drawable.ko_3).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isTl()){
                            Glide.with(view).load(R.drawable.tl_3).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhcn()){
                            Glide.with(view).load(R.drawable.zhcn_3).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhtw()){
                            Glide.with(view).load(R.drawable.zhtw_3).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else {
                            Glide.with(view).load(R.drawable.en_3).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        }
                    }
                    3 -> {
                        val tvTutorial : TextView = requireView().findViewById(R.id.tv_tutorial)
                        tvTutorial.text = getString(R.string.tutorial_4)
                        if(Utility.isKo()){
                            Glide.with(view).load(R.drawable.ko_4).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isTl()){
                            Glide.with(view).load(R.drawable.tl_4).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhcn()){
                            Glide.with(view).load(R.drawable.zhcn_4).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhtw()){
                            Glide.with(view).load(R.drawable.zhtw_4).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else {
                            Glide.with(view).load(R.drawable.en_4).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        }
                    }
                    4 -> {
                        val tvTutorial : TextView = requireView().findViewById(R.id.tv_tutorial)
                        tvTutorial.text = getString(R.string.tutorial_5)
                        if(Utility.isKo()){
                            Glide.with(view).load(R.drawable.ko_5).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isTl()){
                            Glide.with(view).load(R.drawable.tl_5).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhcn()){
                            Glide.with(view).load(R.drawable.zhcn_5).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhtw()){
                            Glide.with(view).load(R.drawable.zhtw_5).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else {
                            Glide.with(view).load(R.drawable.en_5).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        }
                    }
                    // Last page: tutorial_6 with the _6 drawables.
                    5 -> {
                        val tvTutorial : TextView = requireView().findViewById(R.id.tv_tutorial)
                        tvTutorial.text = getString(R.string.tutorial_6)
                        if(Utility.isKo()){
                            Glide.with(view).load(R.drawable.ko_6).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isTl()){
                            Glide.with(view).load(R.drawable.tl_6).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhcn()){
                            Glide.with(view).load(R.drawable.zhcn_6).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else if(Utility.isZhtw()){
                            Glide.with(view).load(R.drawable.zhtw_6).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        } else {
                            Glide.with(view).load(R.drawable.en_6).into(requireView().findViewById<ImageView>(R.id.img_tutorial))
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback contract with one no-argument method, for a host that wants to hear from this
     * fragment.
     */
    interface OnTutorialFragmentInteractionListener {
        fun onTutorialFragmentInteraction()
    }

    companion object {

        /**
         * Use this instead of the constructor so the index lives in the arguments Bundle, which
         * the fragment framework keeps when it recreates the fragment; the key must stay
         * "position" to match onViewCreated.
         */
        fun newInstance(position: Int) =
                TutorialFragment().apply {
                    arguments = Bundle().apply {
                        putInt("position", position)
                    }
                }
    }
}
