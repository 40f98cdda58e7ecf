// Stand-in for com.appolica.interactiveinfowindow.customview.TouchInterceptFrameLayout
// (interactive-info-window): the library is not served. The map screen's layout uses it as the
// parent that InfoWindowManager shows its windows in; here it is a plain FrameLayout.
package com.appolica.interactiveinfowindow.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class TouchInterceptFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
