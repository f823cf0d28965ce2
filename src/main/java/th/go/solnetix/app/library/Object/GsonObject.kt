/*
 * Bundles a wide set of optional values into one mutable object that has no behaviour of its own.
 * Callers create it empty, assign only the properties a given use needs, and read every other
 * property as null. Nothing is checked or linked between properties, so pairs such as password and
 * confirm_password, or start_date and end_date, are compared only where other code compares them.
 * Because every property starts null, any code that reads one must handle null.
 */
package th.go.solnetix.app.library.Object

class GsonObject {
    var address:String? = null
    var allId:String? = null
    var amphur_id:String? = null
    var assign_sdate:String? = null
    var avatar:String? = null
    var cid:String? = null
    var citizen_id:String? = null
    var cityid:String? = null
    var cmd:String? = null
    var cnumber:String? = null
    var confirm_password:String? = null
    var contact2:String? = null
    var current_password:String? = null
    var description:String? = null
    var edit_name:String? = null
    var edit_tel:String? = null
    var email:String? = null
    var end_date:String? = null
    var facebook_id:String? = null
    var fax:String? = null
    var filter_cid:String? = null
    var filter_gov:String? = null
    var first_name:String? = null
    var fn_name:String? = null
    var fname:String? = null
    var front:String? = null
    var fullname:String? = null
    var hash_key:String? = null
    /**
     * Like limit, maxRows, page, rows and start, id is typed Int?; every other property in this
     * class holds a String?.
     */
    var id:Int? = null
    var img_path:String? = null
    var key:String? = null
    var keyword:String? = null
    var lang:String? = null
    var last_name:String? = null
    var latitude:String? = null
    var limit:Int? = null
    var line_id:String? = null
    var lname:String? = null
    var local_id:String? = null
    var login_type:String? = null
    var longtitude:String? = null
    var maxRows:Int? = null
    var moo:String? = null
    var name:String? = null
    var new_password:String? = null
    var noti:String? = null
    var notification:String? = null
    var numberpost:String? = null
    var otp:String? = null
    var p_new_password:String? = null
    var page:Int? = null
    var password:String? = null
    var phone:String? = null
    var platform:String? = null
    var province_id:String? = null
    /**
     * Here rating is a String?, whereas CommentObject keeps rating as a non-null Int starting at
     * 0, so copying one into the other needs a conversion.
     */
    var rating:String? = null
    var reason:String? = null
    var recomment:String? = null
    var rows:Int? = null
    var sendName:String? = null
    var sendText:String? = null
    var sort_by:String? = null
    var start:Int? = null
    var start_date:String? = null
    var startpage:String? = null
    var status:String? = null
    var subject:String? = null
    var table:String? = null
    var tambon:String? = null
    var tel:String? = null
    var telephone:String? = null
    var textAll:String? = null
    var tid:String? = null
    var title:String? = null
    var token:String? = null
    var type:String? = null
    var uid:String? = null
    var uploadKey:String? = null
    var userclass:String? = null
    var username:String? = null
    var version:String? = null
    var wantCall:String? = null
}
