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

import lorrelio.com.appburjassot.Notifications.NotificationListActivity;
import lorrelio.com.appburjassot.R;

/**
 * In-app dialog for a general notification received while the app is in the foreground. Shows
 * the notification's title and contents; it can open the notification list, as the system
 * notification does, or just close.
 */
public class NotificationDialog extends DialogFragment {

    /**
     * @param bundle "title" and "contents" of the notification
     */
    public static NotificationDialog newInstance(Bundle bundle) {
        NotificationDialog dialog = new NotificationDialog();
        // The bundle is kept as arguments, so a recreated dialog still has its title and contents.
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notification, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A missing key gives null, and TextView shows null as empty text.
        Bundle arguments = getArguments();

        TextView title = (TextView) view.findViewById(R.id.notification_dialog_title);
        title.setText(arguments.getString("title"));

        TextView contents = (TextView) view.findViewById(R.id.notification_dialog_contents);
        contents.setText(arguments.getString("contents"));

        Button open = (Button) view.findViewById(R.id.notification_dialog_open);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // Unlike the other dialogs, "open" passes no extras, so the list opens as it does
                // from the menu.
                Intent intent = new Intent(getActivity().getApplicationContext(), NotificationListActivity.class);
                startActivity(intent);
            }
        });

        Button close = (Button) view.findViewById(R.id.notification_dialog_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}
