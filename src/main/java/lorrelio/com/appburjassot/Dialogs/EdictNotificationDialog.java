package lorrelio.com.appburjassot.Dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import lorrelio.com.appburjassot.MainActivity;
import lorrelio.com.appburjassot.R;

/**
 * In-app dialog for an edict notification received while the app is in the foreground. Shows the
 * edict's title, subtitle and body; "open" leads to that edict the way the system notification
 * does (MainActivity with forwardTo "edicts" and "id_edict"), "close" just closes.
 */
public class EdictNotificationDialog extends DialogFragment {

    /**
     * @param bundle int "id" of the edict, "title", "subtitle" and "body"
     */
    public static EdictNotificationDialog newInstance(Bundle bundle) {
        EdictNotificationDialog dialog = new EdictNotificationDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edict_notification, container, false);
        // The title bar has to be turned off before the dialog gets its content, and onCreateView
        // runs before that happens.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Bundle arguments = getArguments();

        TextView title = (TextView) view.findViewById(R.id.edict_notification_dialog_title);
        title.setText(arguments.getString("title"));

        TextView subtitle = (TextView) view.findViewById(R.id.edict_notification_dialog_subtitle);
        subtitle.setText(arguments.getString("subtitle"));

        TextView body = (TextView) view.findViewById(R.id.edict_notification_dialog_body);
        body.setText(arguments.getString("body"));

        Button open = (Button) view.findViewById(R.id.edict_notification_dialog_open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed first, so it does not stay on screen over the activity
                // being opened.
                dismiss();

                // This context only names the target class. The fragment's own startActivity
                // launches the activity from the hosting activity.
                Intent intent = new Intent(getActivity().getApplicationContext(), MainActivity.class);
                // Bundle.getInt gives 0 when "id" is missing, so the edict id 0 is passed on.
                intent.putExtra("id_edict", arguments.getInt("id"));
                intent.putExtra("forwardTo", "edicts");
                startActivity(intent);
            }
        });

        Button close = (Button) view.findViewById(R.id.edict_notification_dialog_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
