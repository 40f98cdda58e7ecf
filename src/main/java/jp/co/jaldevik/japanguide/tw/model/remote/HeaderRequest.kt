/*
 * Empty open class that subclasses can extend; it adds no members.
 */
package jp.co.jaldevik.japanguide.tw.model.remote

open class HeaderRequest
