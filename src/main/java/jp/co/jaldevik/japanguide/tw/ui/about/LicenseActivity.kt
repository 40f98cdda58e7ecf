/*
 * Builds its view in code, not from a layout: a padded TextView holding LICENSE_TEXT inside a
 * ScrollView, so the text stays readable however long it grows.
 */
package jp.co.jaldevik.japanguide.tw.ui.about

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import jp.co.jaldevik.japanguide.tw.BaseActivity

/**
 * Plain screen with the licences of the open source libraries the app uses.
 */
class LicenseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp converted to pixels: at density 2.0 this is 32 px, and toInt drops any fraction.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val textView = TextView(this)
        textView.setPadding(padding, padding, padding, padding)
        textView.text = LICENSE_TEXT
        val scrollView = ScrollView(this)
        scrollView.addView(textView)
        setContentView(scrollView)
    }

    companion object {
        /**
         * A compile-time constant, so this text is not translated with the string resources, and
         * each new library must be added here by hand.
         */
        const val LICENSE_TEXT = "This app uses the following open source software.\n\n" +
                "Android Support Library\nApache License, Version 2.0\n\n" +
                "Android Maps Utils\nApache License, Version 2.0\n\n" +
                "Retrofit, OkHttp\nApache License, Version 2.0\n\n" +
                "Gson\nApache License, Version 2.0\n\n" +
                "Glide\nBSD, part MIT and Apache License, Version 2.0\n\n" +
                "ViewPagerIndicator\nApache License, Version 2.0\n\n" +
                "Anko\nApache License, Version 2.0\n\n" +
                "Realm Java\nApache License, Version 2.0\n\n" +
                "Licensed under the Apache License, Version 2.0: http://www.apache.org/licenses/LICENSE-2.0"
    }
}
