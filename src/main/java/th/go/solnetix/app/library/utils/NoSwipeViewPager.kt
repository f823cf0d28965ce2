/*
 * Ignores every touch, so drags never move the pages; changing the page from code still works.
 */
package th.go.solnetix.app.library.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** A ViewPager that swiping does not move; its tabs still switch the pages. */
class NoSwipeViewPager : ViewPager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean = false

    /**
     * Returning false here lets child views still receive their touches.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = false
}
