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
 * constructor with arguments. They are kept in the fragment's arguments, so a dialog that the
 * system re-creates through the no-argument constructor shows them again.
 */
@SuppressLint("ValidFragment")
class DialogMoneyDetail(name:String = "", idcard:String = "", money:String = "", address:String = "", age:String = "", moo:String = "", note:String = "") : DialogFragment() {
    init {
        arguments = Bundle().apply {
            putString("name", name); putString("idcard", idcard); putString("money", money); putString("address", address)
            putString("age", age); putString("moo", moo); putString("note", note)
        }
    }
    val name get() = requireArguments().getString("name", "")
    val idcard get() = requireArguments().getString("idcard", "")
    val money get() = requireArguments().getString("money", "")
    val address get() = requireArguments().getString("address", "")
    val age get() = requireArguments().getString("age", "")
    val moo get() = requireArguments().getString("moo", "")
    val note get() = requireArguments().getString("note", "")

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
