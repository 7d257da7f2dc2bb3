/*
 * Binds Content items into RecyclerView rows from item_content, each with a localized title, a
 * formatted publish date and a thumbnail. MyViewHolder keeps the three views found when
 * onCreateViewHolder inflates a row, and onBindViewHolder fills them from the item at each
 * position. The date text comes from DateUtils.convertToEdictDate, the same formatter the edict
 * list uses.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Contents.Content;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;

public class ContentsAdapter extends RecyclerView.Adapter<ContentsAdapter.MyViewHolder> {

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private TextView date;

        public MyViewHolder(View view) {
            super(view);

            thumbnail = view.findViewById(R.id.content_thumbnail);
            title = view.findViewById(R.id.content_title);
            date = view.findViewById(R.id.content_date);
        }
    }

    private Context context;
    private List<Content> items;

    public ContentsAdapter(Context context, List<Content> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // A null entry skips binding, so a recycled row keeps the content it showed before.
        final Content item = items.get(position);

        if(item != null) {
            String lang = AppUtilites.getLanguageInUse(context);

            // Only "es" selects the Es title; "ca" and any other language show the Ca title.
            if(lang.equals("ca"))
                holder.title.setText(item.getTitleCa());
            else if(lang.equals("es"))
                holder.title.setText(item.getTitleEs());
            else
                holder.title.setText(item.getTitleCa());

            String dateText = DateUtils.convertToEdictDate(item.getPublishAt());

            // The date is set on every bind, so a recycled row never keeps the date of another
            // item.
            holder.date.setText(dateText);

            String thumbnailPath = item.getThumbnail();

            /*
            * If the item doesn't have thumbnail, load the placeholder
            * */
            if (thumbnailPath == null || thumbnailPath.equals("null") || thumbnailPath.isEmpty()) {
                Picasso.get().load(R.drawable.placeholder).into(holder.thumbnail);

            } else {
                // No separator is added here, so the thumbnail value is appended as is:
                // "/img/x.jpg" loads getPath() + "/img/x.jpg". A failed download shows the
                // placeholder instead.
                thumbnailPath = AppUtilites.getPath() + thumbnailPath;

                Picasso.get()
                        .load(thumbnailPath)
                        .error(R.drawable.placeholder)
                        .into(holder.thumbnail);
            }
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_content, parent, false);

        return new MyViewHolder(itemView);
    }

}
