package com.lansano.otpublishers.headless.cmp.globaloptout

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class GlobalOptOutDialog : DialogFragment() {

    /**
     * Clears the error state once the field holds any non-blank text; typing only spaces keeps the
     * error shown.
     */
    class EmailTextWatcher(
        private val emailInput: EditText,
        private val errorMessageView: TextView,
        private val dialog: GlobalOptOutDialog
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // Blank or null text leaves the view untouched, so an error raised by a submit stays
            // until real input arrives.
            if (!s.isNullOrBlank()) {
                dialog.resetEmailInput(emailInput, errorMessageView)
            }
        }
    }

    /**
     * Wraps a callback as a named function class so it can be passed where a () -> Unit is
     * expected.
     */
    class SubmitCallbackWrapper(private val onSubmit: () -> Unit) : () -> Unit {
        override fun invoke() = onSubmit.invoke()
    }

    class CancelCallbackWrapper(private val onCancel: () -> Unit) : () -> Unit {
        override fun invoke() = onCancel.invoke()
    }

    class DismissCallbackWrapper(private val onDismiss: () -> Unit) : () -> Unit {
        override fun invoke() = onDismiss.invoke()
    }

    // Validates the trimmed email; on success closes the dialog and notifies the callbacks
    class SubmitClickAction(
        private val emailInput: EditText,
        private val errorMessageView: TextView,
        private val dialog: GlobalOptOutDialog
    ) : () -> Unit {
        override fun invoke() {
            // Null text is treated as "", and surrounding spaces are removed before validating, so
            // the trimmed address is what onSubmit receives.
            val email = emailInput.text?.toString()?.trim() ?: ""
            if (dialog.isValidEmail(email)) {
                dialog.resetEmailInput(emailInput, errorMessageView)
                // Dismissing allowing state loss avoids a failure if the submit happens after the
                // host state has been saved.
                dialog.dismissAllowingStateLoss()
                // onSubmit runs before onDismiss, and both are skipped when unset.
                dialog.config.onSubmit?.invoke(email)
                dialog.config.onDismiss?.invoke()
            } else {
                GlobalOptOutDialog.showEmailError(emailInput, errorMessageView, dialog)
            }
        }
    }
}
