/*
 * Mutable holder for an optional id, subject and cmd, each starting null.
 */
package th.go.solnetix.app.library.Object

class CategoryObject {
    var id:Int? = null
    var subject:String? = null

    var cmd:String? = null
}
