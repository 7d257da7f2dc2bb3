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

import lorrelio.com.appburjassot.Incidences.SentIncidenceActivity;
import lorrelio.com.appburjassot.R;

/**
 * In-app dialog for a change of one of the user's incidences received while the app is in the
 * foreground. Shows its title and content; "open" shows that incidence (SentIncidenceActivity
 * with int "id_incidence"), "close" just closes.
 */
public class IncidenceDialog extends DialogFragment {

    /**
     * @param title   title of the notification
     * @param content text of the notification
     * @param cod     the incidence's cod, as BaseActionBarActivity passes it
     */
    public static IncidenceDialog newInstance(String title, String content, String cod) {
        IncidenceDialog dialog = new IncidenceDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        // The cod is kept as text and is only turned into a number when "open" is tapped.
        bundle.putString("cod", cod);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_incidence, container, false);
        // The title bar has to be turned off before the dialog gets its content, and onCreateView
        // runs before that happens.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Bundle arguments = getArguments();

        TextView title = (TextView) view.findViewById(R.id.incidence_dialog_title);
        title.setText(arguments.getString("title"));

        TextView content = (TextView) view.findViewById(R.id.incidence_dialog_content);
        content.setText(arguments.getString("content"));

        Button open = (Button) view.findViewById(R.id.incidence_dialog_open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before SentIncidenceActivity starts, so it is not left over
                // it.
                dismiss();

                Intent intent = new Intent(getActivity().getApplicationContext(), SentIncidenceActivity.class);
                // The cod must hold only digits. Integer.parseInt throws NumberFormatException on
                // null or on text such as "12a". For example, "42" opens incidence 42.
                intent.putExtra("id_incidence", Integer.parseInt(arguments.getString("cod")));
                startActivity(intent);
            }
        });

        Button close = (Button) view.findViewById(R.id.incidence_dialog_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
