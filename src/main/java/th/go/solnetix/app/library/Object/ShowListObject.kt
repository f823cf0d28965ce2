/*
 * Holds one record of many optional fields as a plain mutable object with no methods or logic. An
 * instance starts with every property null and is filled by assigning properties one at a time, so
 * any field left unset stays null and readers must handle that. Values are neither parsed nor
 * checked.
 */
package th.go.solnetix.app.library.Object

/**
 * Has only the default no-argument constructor, so instances are created empty and then populated.
 */
class ShowListObject {
    /**
     * Numeric-looking values such as discount, age, hits and cost are kept as strings, so any
     * arithmetic needs an explicit conversion that can fail on non-numeric text.
     */
    var discount: String? = null
    var cmd: String? = null
    var table: String? = null
    var age: String? = null
    var form: String? = null
    var hits: String? = null
    var img: String? = null
    var imgcount: String? = null
    var latitude: String? = null
    var longitude: String? = null
    var moo: String? = null
    var date: String? = null
    var title: String? = null
    var type_id: String? = null
    var subject: String? = null
    var upload_key: String? = null
    /**
     * Start and end dates are split into separate year, month and day strings; nothing checks that
     * they form a real date or that the end follows the start.
     */
    var sYear: String? = null
    var sMonth: String? = null
    var sDay: String? = null
    var eYear: String? = null
    var eMonth: String? = null
    var eDay: String? = null
    var location: String? = null
    var len: String? = null
    var cost: String? = null
    var reply_by_admin: String? = null
    var reply: String? = null
    var comment: String? = null
    var tel1: String? = null
    var province: String? = null
    var amphur: String? = null
    var tambon: String? = null
    var cate_name: String? = null
    var fn_name: String? = null
    var fullname: String? = null
    /**
     * longtitude is separate from longitude; setting one leaves the other null.
     */
    var longtitude: String? = null
    var status_int: String? = null
    var status: String? = null
    var type: String? = null
    var place: String? = null
    var damage_id: String? = null
    var title_detail: String? = null
    var name: String? = null
    var display_image: String? = null
    /**
     * displayImage and display_image are independent properties; each must be read under the name
     * it was set with.
     */
    var displayImage: String? = null
    var image_after: String? = null
    var image_reply: String? = null
    var event_date: String? = null

    var vaccine_status: String? = null
    var vaccine_date: String? = null
    var vaccine_place: String? = null
    var vaccine_lat: String? = null
    var vaccine_lng: String? = null
    var link: String? = null
    var link_video: String? = null
    var detail: String? = null
    var youtube_id: String? = null
    var num_page: String? = null
    var position: String? = null
    var eventTmpSDate: String? = null
    var eventTmpEDate: String? = null
    var TmpSm: String? = null
    var TmpEm: String? = null
    var countdown: String? = null
    var from: String? = null
    var fromwhere: String? = null
    var otherfrom: String? = null
    var tocontact: String? = null

    /**
     * id, num and file_len are Int, temp and rating are Float and show_faq is Boolean, all still
     * nullable.
     */
    var id: Int? = null
    var uploadKey: String? = null
    var uploadKeyFile: String? = null
    var temp: Float? = null
    var rating: Float? = null
    var num: Int? = null
    var index_color: String? = null
    var control_status: String? = null
    var user_type_class: String? = null
    var icon: String? = null

    var read_status: String? = null
    var color: String? = null
    var show_faq: Boolean? = null
    var description: String? = null
    var love: String? = null
    var note: String? = null
    var controller: String? = null
    var old_year: String? = null
    var old_month: String? = null
    var emergency_tel1: String? = null
    var emergency_tel2: String? = null
    var idcard: String? = null
    var birth_date: String? = null
    var emergency1: String? = null
    var emergency2: String? = null
    var cid: String? = null
    var money: String? = null
    var zip_code: String? = null
    var gender: String? = null
    var level_id: String? = null
    var near_location: String? = null
    var header: String? = null

    var tel: String? = null
    var email: String? = null
    var address: String? = null
    var work_place: String? = null
    var create_date: String? = null
    var create_by: String? = null
    var station: String? = null
    var water: String? = null
    var file_len: Int? = null
}
