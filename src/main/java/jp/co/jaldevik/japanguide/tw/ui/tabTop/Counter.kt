/*
 * Keeps a count shared between threads; the getter, setter and updateCount all lock the same
 * instance.
 */
package jp.co.jaldevik.japanguide.tw.ui.tabTop

class Counter {
    @get:Synchronized @set:Synchronized
    var count: Int = 0

    @Synchronized
    fun updateCount(amount: Int) {
        count += amount
    }
}
