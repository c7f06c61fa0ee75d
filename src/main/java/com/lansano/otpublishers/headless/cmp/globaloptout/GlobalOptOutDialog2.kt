package com.lansano.otpublishers.headless.cmp.globaloptout

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment

internal class GlobalOptOutDialog2 : DialogFragment() {

    /**
     * Clears the error state once the field holds any non-blank text; whitespace alone does not
     * clear it.
     */
    class EmailTextWatcher(
        private val emailInput: EditText,
        private val errorMessageView: TextView,
        private val dialog: GlobalOptOutDialog2
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // Blank or null text leaves the error showing until real input arrives.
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
        private val dialog: GlobalOptOutDialog2
    ) : () -> Unit {
        override fun invoke() {
            // Null text becomes "", and trimming happens before validation, so onSubmit gets the
            // trimmed address.
            val email = emailInput.text?.toString()?.trim() ?: ""
            if (dialog.isValidEmail(email)) {
                dialog.resetEmailInput(emailInput, errorMessageView)
                // Dismissing allowing state loss avoids a failure when the click lands after the
                // host state has been saved.
                dialog.dismissAllowingStateLoss()
                // The submit callback runs before the dismiss callback; either is skipped when
                // unset.
                dialog.uiConfig.onSubmit?.invoke(email)
                dialog.uiConfig.onDismiss?.invoke()
            } else {
                // The dialog stays open on an invalid address so the user can correct it.
                GlobalOptOutDialog2.showInvalidEmailError(emailInput, errorMessageView, dialog)
            }
        }
    }
}
