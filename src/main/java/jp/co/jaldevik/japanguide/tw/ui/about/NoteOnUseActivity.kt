/*
 * Uses the same code-built layout as LicenseActivity, but the title and body come from string
 * resources, so they follow the device language. Padding is 16 dp scaled by screen density.
 */
package jp.co.jaldevik.japanguide.tw.ui.about

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.R

/**
 * Plain screen with the notes on use, the same text the top screen asks the user to agree to.
 */
class NoteOnUseActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.note_on_use)
        val padding = (16 * resources.displayMetrics.density).toInt()
        val textView = TextView(this)
        textView.setPadding(padding, padding, padding, padding)
        textView.text = getString(R.string.notes_on_use_top_screen)
        val scrollView = ScrollView(this)
        scrollView.addView(textView)
        setContentView(scrollView)
    }
}
