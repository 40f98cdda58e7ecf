/*
 * Plain-function form of the Context extension, for callers such as LocationHelper.
 */
package jp.co.jaldevik.japanguide.tw.utility

import android.content.Context

fun checkLocationPermissions(context: Context): Boolean = context.checkLocationPermissions()
