/*
 * Binds Edict items into rows from item_edict, each with a localized title and subtitle, a
 * formatted publish date and a thumbnail. MyViewHolder caches the four views when
 * onCreateViewHolder inflates a row, and onBindViewHolder fills them for the item at each
 * position. Dates go through DateUtils.convertToEdictDate and image paths through
 * AppUtilites.getPath, the same helpers the content list uses.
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
import lorrelio.com.appburjassot.models.Edicts.Edict;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DateUtils;

public class EdictsAdapter extends RecyclerView.Adapter<EdictsAdapter.MyViewHolder> {

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private TextView subtitle;
        private TextView date;

        public MyViewHolder(View view) {
            super(view);

            thumbnail = view.findViewById(R.id.edict_thumbnail);
            title = view.findViewById(R.id.edict_title);
            subtitle = view.findViewById(R.id.edict_subtitle);
            date = view.findViewById(R.id.edict_date);
        }
    }

    private Context context;
    private List<Edict> items;

    public EdictsAdapter(Context context, List<Edict> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // A null entry skips binding, leaving a recycled row showing its previous edict.
        final Edict item = items.get(position);

        if(item != null) {
            String lang = AppUtilites.getLanguageInUse(context);

            // Title and subtitle switch together: only "es" selects the _es pair, while "ca" or
            // any other language shows the _ca pair.
            if(lang.equals("ca")){
                holder.title.setText(item.getTitle_ca());
                holder.subtitle.setText(item.getSubtitle_ca());
            }
            else if(lang.equals("es")){
                holder.title.setText(item.getTitle_es());
                holder.subtitle.setText(item.getSubtitle_es());
            }
            else {
                holder.title.setText(item.getTitle_ca());
                holder.subtitle.setText(item.getSubtitle_ca());
            }

            // The date is computed here but set only after the image request starts; Picasso loads
            // asynchronously, so the date does not wait for the image.
            String dateText = DateUtils.convertToEdictDate(item.getPublish_at());
            String thumbnailPath = item.getThumbnail();

            /*
            * If the item doesn't have thumbnail, load the placeholder
            * */
            if (thumbnailPath == null || thumbnailPath.equals("null") || thumbnailPath.isEmpty()) {
                Picasso.get().load(R.drawable.placeholder).into(holder.thumbnail);

            } else {
                // Appended without a separator, so a thumbnail "/e/1.jpg" becomes getPath() +
                // "/e/1.jpg". If the download fails, the placeholder is shown.
                thumbnailPath = AppUtilites.getPath() + thumbnailPath;

                Picasso.get()
                        .load(thumbnailPath)
                        .error(R.drawable.placeholder)
                        .into(holder.thumbnail);
            }

            holder.date.setText(dateText);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_edict, parent, false);

        return new MyViewHolder(itemView);
    }

}
