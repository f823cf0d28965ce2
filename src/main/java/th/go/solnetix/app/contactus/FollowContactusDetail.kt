package th.go.solnetix.app.contactus

import androidx.appcompat.app.AppCompatActivity

/**
 * Declares no members, so all its behaviour comes from AppCompatActivity.
 */
class FollowContactusDetail : AppCompatActivity()
