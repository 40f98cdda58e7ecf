/*
 * Builds the About screen: tappable rows that open a website, a privacy page, a store link through
 * openGooglePlay, a license screen and a notes screen, plus a version label. onCreateView inflates
 * the layout, and onViewCreated wires every row once the view exists. The stored language is read
 * once at that point and captured by the click handlers. The web links therefore follow the
 * language saved when the view was built, not one changed later. Each external link asks for
 * confirmation in an Anko dialog and opens only on the positive button.
 */
package jp.co.jaldevik.japanguide.tw.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.jaldevik.japanguide.tw.BaseFragment
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.ui.tracking.FirebaseAnalyticsHelper
import jp.co.jaldevik.japanguide.tw.utility.DGSharedPreferences
import jp.co.jaldevik.japanguide.tw.utility.Utility
import org.jetbrains.anko.alert
import java.util.Locale

class AboutFragment : BaseFragment() {

    /**
     * Factory in place of a constructor call; the fragment takes no arguments, so no Bundle is
     * filled.
     */
    companion object {
        fun newInstance(): AboutFragment = AboutFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read once here. The when blocks below compare it with Locale strings:
        // Locale.SIMPLIFIED_CHINESE gives "zh_CN" and Locale.TRADITIONAL_CHINESE gives "zh_TW".
        // The saved value must have that exact form to match.
        val lang =
            DGSharedPreferences.getPreferences(DGSharedPreferences.KEY_LANG)

        requireView().findViewById<LinearLayout>(R.id.layout_website).setOnClickListener {

            // The dialog needs the host activity as its context; if the fragment has no activity
            // at click time, the tap does nothing.
            activity?.let {

                // Anko's alert takes the message first and the title second, so
                // alert_open_weblink_content is the body text.
                it.alert(
                    getString(R.string.alert_open_weblink_content),
                    getString(R.string.alert_open_weblink)
                ) {

                    positiveButton(getString(R.string.text_yes)) {
                        // The website shown depends on the language selected in the app
                        when (lang) {
                            Locale.KOREAN.toString() -> {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    data =
                                        Uri.parse("http://www.card-kr.example/content/board/event_view_15.html")
                                }
                                startActivity(intent)
                            }
                            Locale.SIMPLIFIED_CHINESE.toString() -> {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    data =
                                        Uri.parse("http://www.card-cn.example/ws/smp_apl/index.html")
                                }
                                startActivity(intent)
                            }
                            Locale.TRADITIONAL_CHINESE.toString() -> {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    data =
                                        Uri.parse("http://www.card-tw.example/ws/smp_apl/index.html")
                                }
                                startActivity(intent)
                            }
                            "th" -> {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    data =
                                        Uri.parse("http://www.card-th.example/th/consumers/travel/welcome-to-japan/japan-guide/")
                                }
                                startActivity(intent)
                            }
                            else -> {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    data =
                                        Uri.parse("https://www.card-global.example/en/consumers/travel/welcome-to-japan/japan-guide/")
                                }
                                startActivity(intent)
                            }
                        }
                    }

                    // Empty handler: choosing no only closes the dialog.
                    negativeButton(getString(R.string.text_no)) {

                    }
                }.show()
            }
        }

        requireView().findViewById<LinearLayout>(R.id.layout_privacy).setOnClickListener {

            activity?.let {

                it.alert(
                    getString(R.string.alert_open_weblink_content),
                    getString(R.string.alert_open_weblink)
                ) {

                    positiveButton(getString(R.string.text_yes)) {
                        // Only Korean has its own privacy page; every other language, Chinese and
                        // Thai included, gets the global one.
                        when (lang) {
                            Locale.KOREAN.toString() -> {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    data =
                                        Uri.parse("http://www.card-kr.example/content/information/infor05.html")
                                }
                                startActivity(intent)
                            }
                            else -> {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    data =
                                        Uri.parse("https://www.card-global.example/en/about-us/policy/privacy/")
                                }
                                startActivity(intent)
                            }
                        }
                    }

                    negativeButton(getString(R.string.text_no)) {

                    }
                }.show()
            }
        }

        // The license screen is in-app, so it opens without the confirmation dialog the external
        // links use.
        requireView().findViewById<LinearLayout>(R.id.layout_license).setOnClickListener {

            startActivity(Intent(activity, LicenseActivity::class.java))
        }

        requireView().findViewById<LinearLayout>(R.id.layout_appstore).setOnClickListener {

            activity?.let {

                it.alert(
                    getString(R.string.alert_open_weblink_content),
                    getString(R.string.alert_open_weblink)
                ) {

                    positiveButton(getString(R.string.text_yes)) {

                        // Unlike the website and privacy rows, this link does not depend on the
                        // stored language.
                        openGooglePlay()
                    }

                    negativeButton(getString(R.string.text_no)) {

                    }
                }.show()
            }
        }

        requireView().findViewById<LinearLayout>(R.id.layout_note).setOnClickListener {

            // The page view is logged under the page category with the fixed label "Information"
            // before the notes screen starts.
            FirebaseAnalyticsHelper.logEvent(
                context!!,
                FirebaseAnalyticsHelper.CATEGORY_PAGE,
                "Information"
            )

            startActivity(Intent(activity, NoteOnUseActivity::class.java))
        }

        requireView().findViewById<TextView>(R.id.tv_version).apply {

            // The version name from Utility is filled into the text_version format string.
            text = getString(R.string.text_version, Utility.getVersionName(activity!!))
        }
    }
}
