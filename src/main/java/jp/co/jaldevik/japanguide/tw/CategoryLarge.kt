/*
 * String keys for categories: three named views and ten numeric ids, compared as strings, so "1"
 * and "11" are distinct.
 */
package jp.co.jaldevik.japanguide.tw

object CategoryLarge {
    const val DisplayAll = "display_all"
    const val Recommend = "recommend"
    const val Bookmark = "bookmark"

    const val Shopping = "1"
    const val Restaurant = "11"
    const val Explore = "30"
    const val Entertainment = "38"
    const val Relaxation = "34"
    const val Spot = "55"
    const val Others = "48"
    const val JCB = "53"
    const val Lucky = "61"
    const val Accomodation = "42"
}
