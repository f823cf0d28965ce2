/*
 * Mutable holder for one comment's fields; all start null except rating, which starts at 0.
 */
package th.go.solnetix.app.library.Object

class CommentObject {
    var id:Int? = null
    var subject:String? = null
    var tid:String? = null
    var description:String? = null
    var name:String? = null
    var email:String? = null
    var rating:Int = 0
    var uploadKey:String? = null
    var cmd:String? = null
}
