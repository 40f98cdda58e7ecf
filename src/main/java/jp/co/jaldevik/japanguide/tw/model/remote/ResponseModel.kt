/*
 * Generic wrapper whose mutable Body stays null until something assigns it.
 */
package jp.co.jaldevik.japanguide.tw.model.remote

open class ResponseModel<T : Any?> {
    var Body: T? = null
}
