package th.go.solnetix.app.library.helper

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/** The layout that holds a screen's map. */
class MapWrapperLayout(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs)
