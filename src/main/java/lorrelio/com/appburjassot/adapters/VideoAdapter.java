/*
 * Feeds an AdapterView with video Item rows built from the item_video layout. The ArrayAdapter
 * base receives the same list, but getCount, getItem and getView read this class's own reference
 * to it. getView reuses the row it is handed when it can, keeping the row's views in a ViewHolder
 * tag. It then fills in the title, a relative publish date and the medium thumbnail from the
 * item's snippet.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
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
import lorrelio.com.appburjassot.models.Videos.Item;
import lorrelio.com.appburjassot.utils.DateUtils;

public class VideoAdapter extends ArrayAdapter<Item>{

    private List<Item> objects = new ArrayList<>();

    public VideoAdapter(Context context, int textViewResourceId, List<Item> objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
    }

    /**
     * Reports zero when no list was given, so the view shows no rows.
     */
    @Override
    public int getCount() {
        if(objects!=null){
            return objects.size();
        }
        return 0;
    }

    @Override
    public Item getItem(int position) {
        if(objects!=null){
            return objects.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order does not
        // change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Item item =  objects.get(position);
        ViewHolder holder;
        // A null convertView means no row is available for reuse, so one is inflated and its views
        // are found once and stored as the tag; a reused row gets them back from the tag without
        // further lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_video, null);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.video_title);
            holder.date = convertView.findViewById(R.id.video_date);
            holder.image = convertView.findViewById(R.id.video_image);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (null != item) {
            holder.title.setText(item.getSnippet().getTitle());

            String date = DateUtils.convertFromZuluDateToRelativeDate(item.getSnippet().getPublishedAt());
            holder.date.setText(date);

            String thumbnailUrl = item.getSnippet().getThumbnails().getMedium().getUrl();
            if (null != thumbnailUrl && !thumbnailUrl.equals("null") && !thumbnailUrl.isEmpty()) {
                Picasso.get().load(thumbnailUrl).error(R.drawable.placeholder).into(holder.image);
            } else {
                Picasso.get().load(R.drawable.placeholder).into(holder.image);
            }

        }

        return convertView;
    }


    private static class ViewHolder {
        TextView title;
        TextView date;
        ImageView image;
    }


}
