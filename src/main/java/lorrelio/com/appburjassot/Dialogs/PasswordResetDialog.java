/*
 * Shows a dialog that asks for an email address and, if AppUtilites.isValidEmail accepts it,
 * passes the text to the host LoginActivity's resetPassword and closes. An invalid address leaves
 * this dialog open and shows a separate alert over it. The host must be a LoginActivity, because
 * the accept handler casts getActivity() to that class. Cancel only dismisses.
 */
package lorrelio.com.appburjassot.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.User.LoginActivity;
import lorrelio.com.appburjassot.utils.AppUtilites;

public class PasswordResetDialog extends DialogFragment {
    private Activity activity;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; newInstance
     * builds one the same way.
     */
    public PasswordResetDialog() {
    }

    public static PasswordResetDialog newInstance() {
        return new PasswordResetDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the host activity in a field of this instance, released with the dialog.
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reset_password, container, false);

        final EditText email = (EditText) view.findViewById(R.id.password_reset_email);
        // getDialog() is used here, so this fragment is meant to be shown as a dialog rather than
        // placed in a layout.
        getDialog().setTitle(getString(R.string.login_reset_dialog_title));

        // Botón de aceptar: solicita el restablecimiento de la contraseña.
        Button bAccept = (Button) view.findViewById(R.id.button_accept);
        bAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comprobar campo email
                if (!AppUtilites.isValidEmail(email.getText())) {
                    // Returning keeps the reset dialog open, so the user can correct the address
                    // once the alert is closed.
                    showPasswordResetEmailInvalidDialog();
                    return;
                } else {
                    ((LoginActivity) getActivity()).resetPassword(email.getText().toString());
                    // Dismissed only after the address has been handed to the host activity.
                    dismiss();
                }
            }
        });

        // Botón de cancelar
        Button bCancel = (Button) view.findViewById(R.id.button_cancel);

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * The Ok button has an empty listener, so tapping it only closes the alert.
     * setCancelable(false) keeps back and outside taps from closing it.
     */
    private void showPasswordResetEmailInvalidDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.login_dialog_fieldserror_email_title))
                .setMessage(getResources().getString(R.string.login_dialog_fieldserror_email_body))
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                })
                .create()
                .show();
    }
}
