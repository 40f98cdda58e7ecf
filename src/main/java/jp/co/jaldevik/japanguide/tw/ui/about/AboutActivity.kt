/*
 * Sets no layout of its own: on first creation, AboutFragment replaces the contents of
 * android.R.id.content, the window's content frame.
 */
package jp.co.jaldevik.japanguide.tw.ui.about

import android.os.Bundle
import jp.co.jaldevik.japanguide.tw.BaseActivity

/**
 * Hosts AboutFragment, which fills the whole window.
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored fragment is kept, so recreation does not stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AboutFragment.newInstance())
                .commit()
        }
    }
}
