/*
 * Generic wrapper holding an optional Body of type T, null by default.
 */
package jp.co.jaldevik.japanguide.tw.model.remote

open class RequestModel<T : Any?> (var Body:T? = null)
