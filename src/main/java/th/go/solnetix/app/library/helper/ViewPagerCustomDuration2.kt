/*
 * Puts a ScrollerCustomDuration in place of the ViewPager's own scroller so that page-change
 * scrolls can be slowed down or sped up at run time.
 */
package th.go.solnetix.app.library.helper

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import androidx.viewpager.widget.ViewPager

/** A ViewPager whose page changes scroll [setScrollDurationFactor] times as long. */
class ViewPagerCustomDuration2 : ViewPager {
    private val mScroller = ScrollerCustomDuration(context, DecelerateInterpolator())

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * This runs after mScroller is set, because property initializers and init blocks run in the
     * order they are written. Reflection then writes mScroller into ViewPager's private field.
     */
    init {
        val scroller = ViewPager::class.java.getDeclaredField("mScroller")
        scroller.isAccessible = true
        scroller.set(this, mScroller)
    }

    fun setScrollDurationFactor(scrollFactor: Double) {
        mScroller.setScrollDurationFactor(scrollFactor)
    }
}
