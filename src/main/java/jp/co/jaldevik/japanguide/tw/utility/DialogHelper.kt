/*
 * Builds and shows modal dialogs for a given Context: three alert variants with optional title,
 * message and buttons, a custom-layout prompt that can open the system location settings, and a
 * fixed no-connection notice. Each method creates its dialog and shows it at once, returning
 * nothing, so callers react only through the listeners they pass in. Nothing is kept between
 * calls.
 */
package jp.co.jaldevik.japanguide.tw.utility

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import jp.co.jaldevik.japanguide.tw.R
import org.jetbrains.anko.alert

class DialogHelper {

    companion object {
        fun showAlertDialog(mContext: Context, message: String?, title: String?, positiveBtn: String?, negativeBtn: String?,
                            yesClickListener: View.OnClickListener?, noClickListener: View.OnClickListener?) {
            val builder = AlertDialog.Builder(mContext)
            if (title != null) {
                builder.setTitle(title)
            }

            if (message != null) {
                builder.setMessage(message)
            }

            // A button is added only when its listener is non-null, so a label passed with a null
            // listener produces no button. The listener gets the Button view found via
            // getButton(which) rather than the dialog itself.
            if (yesClickListener != null) {
                builder.setPositiveButton(positiveBtn) { di, which ->
                    yesClickListener.onClick((di as AlertDialog).getButton(which))
                }
            }
            if (noClickListener != null) {
                builder.setNegativeButton(negativeBtn) { di, which ->
                    noClickListener.onClick((di as AlertDialog).getButton(which))
                }
            }

            val dialog = builder.create()
            dialog.show()
        }

        fun showAlertDialog(mContext: Context, message: String?, title: String?, positiveBtn: String?, yesClickListener: DialogInterface.OnClickListener, isCancelable: Boolean) {
            val builder = AlertDialog.Builder(mContext)
            if (title != null) {
                builder.setTitle(title)
            }

            if (message != null) {
                builder.setMessage(message)
            }

            // The positive button is added on every call, whatever positiveBtn holds.
            builder.setPositiveButton(positiveBtn, yesClickListener)

            // With isCancelable false, the back key and taps outside do not close the dialog, so
            // only the positive button can.
            builder.setCancelable(isCancelable)

            val dialog = builder.create()
            dialog.show()
        }

        fun showAlertDialog(mContext: Context, message: String) {
            // The empty handler adds no action; the alert closes on the press as alert buttons
            // normally do.
            mContext.alert(message) {
                positiveButton(mContext.getString(R.string.ok)) { }
            }.show()
        }

        fun showAlertEnableGPS(mContext: Context, message: String, title: String?) {
            val dialog = Dialog(mContext)
            // requestFeature has to run before setContentView, because window features cannot be
            // requested once content is set.
            dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_gps_off)
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // The transparent window background lets only the layout's own background show,
            // stretched to full width by the layout set above.
            dialog.window?.setBackgroundDrawable(mContext.getDrawable(android.R.color.transparent))

            // A null title leaves the title view empty.
            dialog.findViewById<TextView>(R.id.tv_dialog_title).text = title
            dialog.findViewById<TextView>(R.id.tv_dialog_message).text = message

            dialog.findViewById<TextView>(R.id.dialog_btn_yes).setOnClickListener {
                mContext.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                dialog.dismiss()
            }

            dialog.findViewById<TextView>(R.id.dialog_btn_no).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        }

        fun showNoConnectionDialog(mContext: Context) {
            val builder = AlertDialog.Builder(mContext)
            builder.setMessage(mContext.getString(R.string.no_internet_connection))

            builder.setPositiveButton(mContext.getText(R.string.ok)) { di, _ ->
                di.dismiss()
            }
            val dialog = builder.create()
            dialog.show()
        }
    }
}
