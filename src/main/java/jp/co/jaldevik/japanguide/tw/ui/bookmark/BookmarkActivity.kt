/*
 * Hosts the bookmark screens in one content area: from its launch extras it shows either a
 * bookmark list or an edit form, and it hands a chosen bookmark back to its caller. The list
 * fragment calls back here to select a bookmark or to open the edit/delete dialog. The dialog then
 * calls back with the chosen action, which acts on the bookmark stored by that earlier request, so
 * onConfirmBookmark must run before onSelecteDelete or onSelecteEdit. After a delete or a back
 * press the list is told to reload.
 */
package jp.co.jaldevik.japanguide.tw.ui.bookmark

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.Button

import jp.co.jaldevik.japanguide.tw.BaseActivity
import jp.co.jaldevik.japanguide.tw.R
import jp.co.jaldevik.japanguide.tw.model.local.BookmarkLocationModel

/**
 * Extra key used both for the incoming bookmark to edit and for the bookmark returned in the
 * result.
 */
private const val DATA: String = "DATA"
private const val SCREEN_NAME: String = "SCREEN_NAME"

class BookmarkActivity : BaseActivity(), ListBookmarkFragment.ListBookmarkListener,
        ConfirmBookmarkFragment.ConfirmBookmarkListener {
    /**
     * Set by onConfirmBookmark and read by the dialog callbacks; cleared after a delete.
     */
    private var selectedBookmark: BookmarkLocationModel? = null
    private var listBookmarkFragment: ListBookmarkFragment? = null
    private var editBookmarkFragment: ListBookmarkFragment? = null
    /**
     * Shared toolbar button, which the edit fragment takes over as its save button.
     */
    lateinit var buttonTabbar : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark)
        val mToolBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolBar)
        val mAction = supportActionBar
        mAction?.setDisplayHomeAsUpEnabled(true)
        buttonTabbar = findViewById(R.id.buttonRight)

        var screen: String? = null
        var dataBookmar: BookmarkLocationModel? = null
        var lat: Double = 0.0
        var lon: Double = 0.0
        intent.extras?.let {
            if (intent.hasExtra(SCREEN_NAME)) {
                screen = intent.getStringExtra(SCREEN_NAME)
            }
            if (intent.hasExtra(DATA)) {
                dataBookmar = intent.getSerializableExtra(DATA) as BookmarkLocationModel
            }
            // Coordinates default to 0.0 when an extra is missing, so an intent carrying only
            // "lat" still yields lon 0.0.
            lat = if (intent.hasExtra("lat")) intent.getDoubleExtra("lat", 0.0) else 0.0
            lon = if (intent.hasExtra("lon")) intent.getDoubleExtra("lon", 0.0) else 0.0
        } ?: run {
            lat = 0.0
            lon = 0.0
        }
        //if go to EditScreen
        if (!screen.isNullOrEmpty() && SCREEN_LIST != screen) {
            // Any non-empty screen name other than SCREEN_LIST leads here, for example "Edit". A
            // passed bookmark is edited; otherwise a new one is started at lat/lon.
            dataBookmar?.let {
                replace(R.id.content_layout, EditBookmarkFragment.newInstance(it))
            }?: run {
                replace(R.id.content_layout, EditBookmarkFragment.newInstance(lat,lon))
            }

        } else {
            //go to List Bookmark Screen
            listBookmarkFragment = ListBookmarkFragment()
            listBookmarkFragment!!.setListener(this)
            replace(R.id.content_layout, listBookmarkFragment!!)
        }
    }

    //request confirm delete and edit action
    override fun onConfirmBookmark(bookmark: BookmarkLocationModel) {
        selectedBookmark = bookmark
        val confirmFragment = ConfirmBookmarkFragment()
        confirmFragment.listener = this
        showDialogFragment(confirmFragment, ConfirmBookmarkFragment.TAG)
    }

    override fun onSelectBookmark(bookmark: BookmarkLocationModel) {
        val returnIntent = Intent()
        val bundle = Bundle()
        bundle.putSerializable(DATA, bookmark)
        returnIntent.putExtras(bundle)
        // The caller reads the chosen bookmark back from the DATA extra of this RESULT_OK intent.
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    //handle delete action
    override fun onSelecteDelete() {
        selectedBookmark?.delete()
        selectedBookmark = null
        listBookmarkFragment?.reloadData()
    }

    //handle edit action
    override fun onSelecteEdit() {
        addWithAnim(R.id.content_layout, EditBookmarkFragment.newInstance(selectedBookmark))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling, so the list shows whatever the edit form just
        // saved.
        listBookmarkFragment?.reloadData()
    }

    companion object {
        const val SCREEN_LIST = "List"
        const val SCREEN_EDIT = "Edit"
    }
}
