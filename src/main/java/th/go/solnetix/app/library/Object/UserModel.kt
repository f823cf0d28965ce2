/*
 * Holds a nullable name and a counter starting at zero.
 */
package th.go.solnetix.app.library.Object

import com.volcaniccoder.volxfastscroll.ValueArea

class UserModel {
    @ValueArea
    var name : String? = null
    var counter : Int = 0

}
