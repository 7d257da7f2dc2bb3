/*
 * Fills a ListView with the history entries of one incidence: an author label, an avatar, a
 * formatted date, a status label and the message text. Rows are inflated once and their child
 * views are cached in a ViewHolder stored as the view's tag. A positive status means the entry is
 * shown as coming from the city services, with a placeholder image. Otherwise it is shown as the
 * user's own entry, with the avatar thumbnail saved in default SharedPreferences. The same status
 * number is mapped to a pending, processing or closed label.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Incidence.IncidenceHistory;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;
import lorrelio.com.appburjassot.utils.picasso.CircleTransform;

public class IncidenceViewAdapter extends ArrayAdapter<IncidenceHistory> {

    private static class ViewHolder {
        TextView user;
        TextView date;
        TextView status;
        TextView content;
        ImageView image;
    }

    /**
     * Holds the same list that is given to the ArrayAdapter superclass, so getCount, getItem and
     * getView read whatever the caller puts in or takes out of that list.
     */
    private List<IncidenceHistory> objects = new ArrayList<IncidenceHistory>();

    public IncidenceViewAdapter(Context context, int resource, List<IncidenceHistory> objects) {
        super(context, resource, objects);
        this.objects = objects;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list is reported as zero rows instead of throwing.
        if (objects != null) {
            return this.objects.size();
        } else return 0;
    }

    @Override
    public IncidenceHistory getItem(int position) {
        if (objects != null) {
            return this.objects.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids change when entries are added or removed
        // before a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        IncidenceHistory history = objects.get(position);
        ViewHolder holder;

        // Inflation and view lookups happen only when there is no recycled view; recycled rows
        // reuse the holder kept in the tag.
        if(convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout is inflated without a parent, so the item layout's root layout parameters
            // are not applied from a parent.
            convertView =layoutInflater.inflate(R.layout.item_incidence_list,null);
            holder = new ViewHolder();
            holder.user = convertView.findViewById(R.id.incidence_line_text_user);
            holder.date = convertView.findViewById(R.id.incidence_line_text_date);
            holder.status = convertView.findViewById(R.id.incidence_line_text_status);
            holder.content = convertView.findViewById(R.id.incidence_line_text_content);
            holder.image = convertView.findViewById(R.id.incidence_line_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (history!=null) {

            // Any status above zero is treated as a staff entry: for example 1 or 2 shows the city
            // services label and the placeholder avatar.
            if (history.getStatus() > 0) {
                // user is staff
                holder.user.setText(getContext().getResources().getString(R.string.city_services));

                Picasso.get()
                        .load(R.drawable.placeholder)
                        .transform(new CircleTransform())
                        .into(holder.image);

            } else {
                // user is actual user
                holder.user.setText(getContext().getResources().getString(R.string.description));

                // The circular placeholder is loaded first, so a recycled row does not keep a
                // previous avatar while the next request is chosen.
                Picasso.get()
                        .load(R.drawable.placeholder)
                        .transform(new CircleTransform())
                        .into(holder.image);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The saved thumbnail path, or an empty string when none is stored.
                String avatar = sharedPref.getString("avatar_thumbnail", "");
                // Both an empty value and the literal text "null" count as no avatar.
                if (avatar.length() != 0 && !avatar.equals("null")) {
                    String path = AppUtilites.getPath();
                    avatar = path + avatar;
                    Picasso.get()
                            .load(avatar)
                            .transform(new CircleTransform())
                            .into(holder.image);
                } else {
                    // Without an avatar the generic user drawable is shown, and unlike the other
                    // images it gets no circular transform.
                    Picasso.get()
                            .load(R.drawable.ic_drawer_user)
                            .into(holder.image);
                }
            }

            String date = DateUtils.convertToIncidenceDate(history.getDate());
            holder.date.setText(date);

            String status;
            // Status 0 shows pending, 1 processing and 2 closed. Any other value, such as 3 or -1,
            // also shows processing.
            switch (history.getStatus()) {
                case 0:
                    status = getContext().getResources().getString(R.string.incidence_status_pending);
                    break;
                case 1:
                    status = getContext().getResources().getString(R.string.incidence_status_processing);
                    break;
                case 2:
                    status = getContext().getResources().getString(R.string.incidence_status_closed);
                    break;
                default:
                    status = getContext().getResources().getString(R.string.incidence_status_processing);
                    break;
            }
            holder.status.setText(status);
            holder.content.setText(history.getContent());
        }

        return convertView;
    }
}
