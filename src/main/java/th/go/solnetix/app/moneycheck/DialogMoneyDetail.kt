package th.go.solnetix.app.moneycheck

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import kotlinx.android.synthetic.main.dialog_money_detail.view.*

import th.go.solnetix.app.R

/**
 * Lint's ValidFragment check is suppressed because this fragment takes its values through a
 * constructor with arguments.
 */
@SuppressLint("ValidFragment")
class DialogMoneyDetail(name:String, idcard:String, money:String, address:String, age:String, moo:String, note:String) : DialogFragment() {
    val name = name
    val idcard = idcard
    val money = money
    val address = address
    val age = age
    val moo = moo
    val note = note

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_money_detail, container)

        view.btnClose.setOnClickListener {
            dismiss()
        }
        view.name.text = name
        view.idcard.text = replaceLastThree(idcard)
        view.money.text = money
        view.address.text = address
        view.age.text = age
        view.note.text = note


        return view
    }

    // Masks the last three characters of the ID card number
    private fun replaceLastThree(str:String): String
    {
        // Example: "1234567890123" is shown as "1234567890xxx". Exactly three characters become
        // "xxx"; shorter strings are shown unmasked.
        return if(str.length >= 3)
            str.substring(0,str.length - 3) + "xxx"
        else
            str
    }
}
