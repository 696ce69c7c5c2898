/*
 * Shows a full-screen dialog asking the user to review the app. The review button saves the
 * reviewed flag in DataManager's preferences before opening the store page, so the flag is set
 * even if the page cannot open. Cancel only dismisses the dialog.
 */
package xyz.lorberix.yumeijin_sindan.other

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.fragment.app.DialogFragment

import xyz.lorberix.yumeijin_sindan.databinding.DialogReviewBinding

open class ReviewDialogFragment : DialogFragment(){
    private lateinit var binding: DialogReviewBinding
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DialogReviewBinding.inflate(requireActivity().layoutInflater)

        binding.buttonReview.setOnClickListener{
            DataManager.dataManager.setReviewed(requireActivity(), true)
            // The market scheme needs an installed store app. Without one, the catch below logs
            // the error and the dialog still closes.
            val uri = Uri.parse("market://details?id=" + requireActivity().packageName)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
            dismiss()
        }
        binding.buttonCancel.setOnClickListener{
            dismiss()
        }

        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.apply {

            // requestFeature must be called before setContentView below, or the window throws.
            requestFeature(Window.FEATURE_NO_TITLE)
            setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setContentView(binding.root)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }
}
