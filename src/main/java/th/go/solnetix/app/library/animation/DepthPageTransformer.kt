/*
 * Animates ViewPager pages by position, where 0 is the centred page, -1 is one page to the left
 * and 1 is one page to the right.
 */
package th.go.solnetix.app.library.animation

import android.view.View
import androidx.viewpager.widget.ViewPager

/** The leaving page slides away; the coming page fades in and grows from behind it. */
class DepthPageTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        when {
            position < -1 || position > 1 -> view.alpha = 0f
            position <= 0 -> {
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            else -> {
                // At position 0.5, alpha is 0.5, and translationX is minus half the width, which
                // cancels the pager's slide so the page stays put. Scale is 0.75 + 0.25 × 0.5 =
                // 0.875.
                view.alpha = 1 - position
                view.translationX = view.width * -position
                val scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position))
                view.scaleX = scale
                view.scaleY = scale
            }
        }
    }

    companion object {
        private const val MIN_SCALE = 0.75f
    }
}
