// Stand-in for com.akexorcist.googledirection.DirectionCallback (GoogleDirectionLibrary, before
// 1.2.0): the library is not served and the Directions server cannot be reached.
package com.akexorcist.googledirection

import com.akexorcist.googledirection.model.Direction

interface DirectionCallback {
    fun onDirectionSuccess(direction: Direction, rawBody: String)
    fun onDirectionFailure(t: Throwable)
}
