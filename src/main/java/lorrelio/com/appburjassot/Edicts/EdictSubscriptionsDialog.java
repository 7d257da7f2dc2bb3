/*
 * Shows a titled dialog with two buttons. Cancel only closes it. OK closes it and then starts
 * LoginActivity with the extra forwardTo set to edictSubscription, so the login screen can send
 * the user on to the edict subscriptions screen. Instances are built through newInstance, which
 * attaches the given bundle as the fragment's arguments.
 */
package lorrelio.com.appburjassot.Edicts;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.User.LoginActivity;

public class EdictSubscriptionsDialog extends DialogFragment {

    /**
     * Use this factory rather than the constructor, so the bundle is stored as the fragment
     * arguments.
     */
    public static EdictSubscriptionsDialog newInstance(Bundle bundle) {
        EdictSubscriptionsDialog f = new EdictSubscriptionsDialog();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.dialog_edict_subscriptions, container, false);
        getDialog().setTitle(getString(R.string.app_name));

        //Botón cancelar
        Button cancel = (Button) view.findViewById(R.id.edict_subscription_button_ko);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        //Botón Ok
        Button set = (Button) view.findViewById(R.id.edict_subscription_button_ok);
        set.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();

                //Abrimos el login, que redirige a las subscripciones.
                Intent i = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                // These key and value strings must match what LoginActivity reads when it decides
                // where to redirect after login.
                i.putExtra("forwardTo", "edictSubscription");
                startActivity(i);
            }
        });

        return view;
    }
}
