/*
 * Open base class whose isSuccess getter returns true for every instance.
 */
package jp.co.jaldevik.japanguide.tw.model.remote

open class HeaderResponse {
    val isSuccess: Boolean
        get() = true

}
