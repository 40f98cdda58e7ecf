/*
 * Base activity for the app's screens. It swaps, adds, hides and shows fragments in a container,
 * tagging most of them by class name so later calls can find them again. onBackPressed then walks
 * the resulting back stack. onCreate builds a LocationHelper bound to this activity, so subclasses
 * should call super.onCreate before using mLocationHelper. gotoDetail and gotoMap open
 * StoreDetailActivity with the store under "DATA" and a screen name under "SCREEN_NAME".
 */
package jp.co.jaldevik.japanguide.tw

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import jp.co.jaldevik.japanguide.tw.model.local.StoreModel
import jp.co.jaldevik.japanguide.tw.ui.storeDetail.StoreDetailActivity
import jp.co.jaldevik.japanguide.tw.ui.tabTop.TopFragment
import jp.co.jaldevik.japanguide.tw.utility.DialogHelper
import jp.co.jaldevik.japanguide.tw.utility.LocationHelper
import jp.co.jaldevik.japanguide.tw.utility.Utility
import jp.co.jaldevik.japanguide.tw.utility.localizationactivity.ui.LocalizationActivity

open class BaseActivity : LocalizationActivity(), BaseContract {

    /**
     * Read only by the no-argument hideFragment(). Nothing in this class assigns it, so it stays
     * null unless a subclass sets it.
     */
    protected var mCurrentFragment: Fragment? = null
    /**
     * Null until onCreate runs.
     */
    var mLocationHelper: LocationHelper? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLocationHelper = LocationHelper(this)
    }


    // Fragment
    fun replace(containerId: Int, fragment: Fragment) {
        // Reuses a fragment already registered under this class name and hands it the new
        // arguments. Only a fresh instance gets a back-stack entry, so showing an existing one
        // again adds no entry.
        val existedFragment = supportFragmentManager.findFragmentByTag(fragment.javaClass.name)
        existedFragment?.arguments = fragment.arguments

        if (existedFragment != null) {
            supportFragmentManager.beginTransaction()
                    .replace(containerId, existedFragment, fragment.javaClass.name)
                    .commit()
        } else {
            supportFragmentManager.beginTransaction()
                    .replace(containerId, fragment, fragment.javaClass.name)
                    .addToBackStack(fragment.javaClass.name)
                    .commit()
        }
    }

    fun replace(containerId: Int, fragment: Fragment, hasAddBackStack: Boolean) {
        // Without a back-stack entry, Back cannot undo this swap.
        if (!hasAddBackStack) {
            supportFragmentManager.beginTransaction()
                    .replace(containerId, fragment, fragment.javaClass.name)
                    .commit()
        } else {
            supportFragmentManager.beginTransaction()
                    .replace(containerId, fragment, fragment.javaClass.name)
                    .addToBackStack(fragment.javaClass.name)
                    .commit()
        }
    }

    /**
     * The tag names only the back-stack entry. The fragment itself is still tagged by its class
     * name, so findFragmentByTag must use the class name.
     */
    fun replace(containerId: Int, fragment: Fragment, hasAddBackStack: Boolean, tag: String) {
        if (!hasAddBackStack) {
            supportFragmentManager.beginTransaction()
                    .replace(containerId, fragment, fragment.javaClass.name)
                    .commit()
        } else {
            supportFragmentManager.beginTransaction()
                    .replace(containerId, fragment, fragment.javaClass.name)
                    .addToBackStack(tag)
                    .commit()
        }
    }

    /**
     * Enter slides in from the left and exit fades; on pop, fade in and slide out to the right. No
     * back-stack entry is added here.
     */
    fun replaceWithAnim(containerId: Int, fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_left, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_out_right)

        val currentFrag = supportFragmentManager.findFragmentByTag(fragment.javaClass.name)

        if (currentFrag != null)
            currentFrag.arguments = fragment.arguments

        // Only TopFragment is reused from an existing instance; any other class is replaced by the
        // passed instance.
        if (fragment.javaClass.name == TopFragment::class.java.name && currentFrag != null) {
            transaction.replace(containerId, currentFrag, fragment.javaClass.name).commit()
        } else {
            transaction.replace(containerId, fragment, fragment.javaClass.name).commit()
        }
    }

    fun replaceWithAnim(containerId: Int, fragment: Fragment, animated: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (animated)
            transaction.setCustomAnimations(R.anim.slide_in_left, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_out_right)

        // The entry is always pushed under the class name; with animated false the default
        // transitions apply.
        transaction.replace(containerId, fragment, fragment.javaClass.name)
        transaction.addToBackStack(fragment.javaClass.name)
        transaction.commit()
    }

    fun add(containerId: Int, fragment: Fragment, animated: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (animated)
            transaction.setCustomAnimations(R.anim.slide_in_left, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_out_right)

        // Unlike replace, add leaves the previous fragment in the container underneath.
        transaction.add(containerId, fragment, fragment.javaClass.name)
        transaction.addToBackStack(fragment.javaClass.name)
        transaction.commit()
    }

    fun add(containerId: Int, fragment: Fragment, animated: Boolean, tag: String) {
        val transaction = supportFragmentManager.beginTransaction()
        if (animated)
            transaction.setCustomAnimations(R.anim.slide_in_left, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_out_right)

        // Here the tag applies to the fragment while the back-stack entry uses the class name, the
        // reverse of the tagged replace.
        transaction.add(containerId, fragment, tag)
        transaction.addToBackStack(fragment.javaClass.name)
        transaction.commit()
    }

    fun addWithAnim(containerId: Int, fragment: Fragment) {
        add(containerId, fragment, true)
    }

    fun addWithAnim(containerId: Int, fragment: Fragment, tag: String) {
        add(containerId, fragment, true, tag)
    }

    fun hideFragment() {
        // Does nothing while mCurrentFragment is null.
        mCurrentFragment?.let { hideFragment(it) }
    }

    fun hideFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // Looks up by class name, so a fragment added under a custom tag is not found and nothing
        // is hidden.
        val currentFrag = supportFragmentManager.findFragmentByTag(fragment.javaClass.name)
        if (currentFrag != null) {
            transaction.hide(currentFrag)
            transaction.commit()
        }
    }

    fun showFragment(containerId: Int, fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()

        // Keyed on the fixed tag "TabMap" whatever the fragment's class. The first call adds the
        // fragment; later calls just show the existing one, and the passed fragment goes unused.
        val existedFragment = supportFragmentManager.findFragmentByTag("TabMap")
        if (existedFragment != null) {
            transaction.show(existedFragment)
            transaction.commit()
        } else {
            transaction.add(containerId, fragment, "TabMap")
            transaction.addToBackStack("TabMap")
            transaction.commit()
        }
    }

    fun showDialogFragment(dialog: DialogFragment, tag: String) {
        val trans = supportFragmentManager.beginTransaction()?.addToBackStack(tag)
        // Any fragment already under this tag is removed in the same transaction, so only one
        // dialog per tag is on screen.
        val prev = supportFragmentManager.findFragmentByTag(tag)
        if (prev != null && trans != null) {
            trans.remove(prev)
        }
        trans?.addToBackStack(null)
        dialog.show(trans, tag)
    }

    // Function
    override fun startActivity(intent: Intent?) {
        // Every start from this activity uses a fade, including gotoDetail and gotoMap. The
        // override takes effect only right after the start.
        super.startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun isNetworkAvailable(): Boolean {
        // The dialog appears on every false result, so repeated checks can show it repeatedly.
        val isAvailable = Utility.isNetworkAvailable(applicationContext)
        if (!isAvailable) {
            DialogHelper.showNoConnectionDialog(this);
        }
        return isAvailable
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            val count = supportFragmentManager.backStackEntryCount - 1
            val backStackEntry = supportFragmentManager.getBackStackEntryAt(count)

            // Pops only when the top entry is not TopFragment and at least one entry lies below
            // it. For example, with entries [TopFragment, X], count = 1 and X is on top, so it
            // pops. With only [X], count = 0, so the activity finishes, as it does whenever
            // TopFragment is on top.
            if (backStackEntry.name != TopFragment::class.java.name && count > 0) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves exactly like Back; returning true reports it handled.
        onBackPressed()
        return true
    }


    fun gotoDetail(dataModel: StoreModel, screen: String) {
        val intent = Intent(this, StoreDetailActivity::class.java)
        val bundle = Bundle()
        // StoreModel goes in via putSerializable, and screen is passed through unchanged as
        // SCREEN_NAME.
        bundle.putSerializable("DATA", dataModel)
        bundle.putString("SCREEN_NAME", screen)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun gotoMap(dataModel: StoreModel) {
        val intent = Intent(this, StoreDetailActivity::class.java)
        val bundle = Bundle()
        bundle.putSerializable("DATA", dataModel)
        // Same as gotoDetail with the screen fixed to StoreDetailActivity.SCREEN_MAP.
        bundle.putString("SCREEN_NAME", StoreDetailActivity.SCREEN_MAP)
        intent.putExtras(bundle)
        startActivity(intent)
    }
}
