/*
 * Scroller whose startScroll scales every requested duration by a settable factor; the default 1.0
 * leaves durations as given.
 */
package th.go.solnetix.app.library.helper

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

class ScrollerCustomDuration : Scroller {

    private var mScrollFactor = 1.0

    constructor(context: Context) : super(context)

    constructor(context: Context, interpolator: Interpolator) : super(context, interpolator)

    constructor(context: Context, interpolator: Interpolator, flywheel: Boolean) : super(context, interpolator, flywheel)

    /**
     * Set the factor by which the duration will change
     */
    fun setScrollDurationFactor(scrollFactor: Double) {
        mScrollFactor = scrollFactor
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        // toInt truncates: 250 ms with factor 2.0 gives 500, and with 0.33 gives 82 from 82.5.
        super.startScroll(startX, startY, dx, dy, (duration * mScrollFactor).toInt())
    }
}
