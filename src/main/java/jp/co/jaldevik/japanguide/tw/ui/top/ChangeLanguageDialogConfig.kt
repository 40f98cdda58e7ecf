/*
 * Configures an Anko alert builder as a yes/no language-change dialog whose button labels come
 * from the activity's string resources.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import android.content.DialogInterface
import jp.co.jaldevik.japanguide.tw.R
import org.jetbrains.anko.AlertBuilder
import kotlin.jvm.internal.Ref

class ChangeLanguageDialogConfig(val topActivity: TopActivity, val savedLanguage: Ref.ObjectRef<*>) : Function1<AlertBuilder<out DialogInterface>, Unit> {

        override fun invoke(builder: AlertBuilder<out DialogInterface>) {
            // With cancel disabled, back presses and outside taps cannot dismiss the dialog, so
            // the user must press yes or no.
            builder.isCancelable = false

            builder.positiveButton(topActivity.getString(R.string.text_yes), ChangeLanguageYesHandler(this))

            builder.negativeButton(topActivity.getString(R.string.text_no), ChangeLanguageNoHandler(this))
        }
    }
