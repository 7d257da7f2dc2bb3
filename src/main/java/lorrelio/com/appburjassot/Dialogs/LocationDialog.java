package lorrelio.com.appburjassot.Dialogs;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import lorrelio.com.appburjassot.R;

/**
 * Hint shown after a place is chosen for a new incidence. "Don't show again" stores false in the
 * default preference "location_dialog_show_again", which IncidenceActivity reads before showing it.
 */
public class LocationDialog extends DialogFragment {

    /**
     * A DialogFragment needs a public no-argument constructor, because the system uses it to
     * recreate the dialog.
     */
    public LocationDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_location, container, false);
        // Unlike the notification dialogs, this one keeps the title bar and puts its title there.
        getDialog().setTitle(getString(R.string.location_dialog_title));

        // Botón Ok: solo cierra el diálogo.
        Button ok = (Button) view.findViewById(R.id.location_dialog_button_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Botón "no volver a mostrar"
        Button dontShow = (Button) view.findViewById(R.id.location_dialog_button_dont_show);
        dontShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                // apply writes to disk in the background, but the in-memory value is false at
                // once. A read made right after already sees it.
                prefs.edit().putBoolean("location_dialog_show_again", false).apply();
                dismiss();
            }
        });

        return view;
    }
}
