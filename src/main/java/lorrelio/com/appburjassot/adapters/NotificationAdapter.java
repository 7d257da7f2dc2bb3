/*
 * Fills a ListView with notifications, each showing a title, a formatted sent date and a body. Row
 * views are inflated once and recycled through a ViewHolder kept in the view's tag. Count and item
 * lookups read the same list that was handed to the ArrayAdapter superclass.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Notification.Notification;
import lorrelio.com.appburjassot.utils.DateUtils;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    /**
     * Caches a row's child views, plus the notification last bound to that row.
     */
    private static class ViewHolder {
        Notification notification;
        TextView title;
        TextView date;
        TextView content;
    }

    /**
     * The same list given to the superclass, so changes the caller makes to it show on the next
     * refresh.
     */
    private List<Notification> objects = new ArrayList<Notification>();

    public NotificationAdapter(Context context, int resource, List<Notification> objects) {
        super(context, resource, objects);
        this.objects = objects;
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows.
        if (objects != null) {
            return this.objects.size();
        } else return 0;
    }

    @Override
    public Notification getItem(int position) {
        if (objects != null) {
            return this.objects.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Notification notification = objects.get(position);
        ViewHolder holder;

        // A new row is inflated only when ListView supplies no recycled view.
        if(convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView =layoutInflater.inflate(R.layout.item_notification,null);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.textview_notification_title);
            holder.date = convertView.findViewById(R.id.textview_notification_date);
            holder.content = convertView.findViewById(R.id.textview_notification_body);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (notification!=null) {
            // The sent value is formatted with the notification-specific date converter.
            String date = DateUtils.convertToNotificationDate(notification.getSent());
            // The bound notification is stored on the holder and replaced each time the row is
            // reused.
            holder.notification = notification;
            holder.title.setText(notification.getTitle());
            holder.date.setText(date);
            holder.content.setText(notification.getContent());
        }

        return convertView;
    }
}
