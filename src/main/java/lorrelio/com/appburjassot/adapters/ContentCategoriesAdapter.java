/*
 * Binds a list of ContentCategory items into RecyclerView rows built from item_store_category,
 * each showing a localized name and an icon. onCreateViewHolder inflates a row and MyViewHolder
 * finds its image and text views once, so onBindViewHolder only has to fill them for each
 * position. The adapter holds the caller's list by reference and sizes itself from it, so changes
 * to that list show only after the adapter is notified.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.util.Log;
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
import lorrelio.com.appburjassot.models.Contents.ContentCategory;
import lorrelio.com.appburjassot.utils.AppUtilites;

public class ContentCategoriesAdapter extends RecyclerView.Adapter<ContentCategoriesAdapter.MyViewHolder> {

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;

        public MyViewHolder(View view) {
            super(view);

            thumbnail = view.findViewById(R.id.category_image);
            title = view.findViewById(R.id.category_text);
        }
    }

    private Context context;
    private List<ContentCategory> items;

    public ContentCategoriesAdapter(Context context, List<ContentCategory> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // A null entry skips binding, so a recycled row keeps the name and icon it showed for an
        // earlier item.
        final ContentCategory item = items.get(position);

        if(item != null) {
            Log.d("DEBUG", "Cat " + item.getId() + " name " + item.getNameCat());

            // Only "es" selects the Esp name; "ca" and any other language both fall back to the
            // Cat name.
            String lang = AppUtilites.getLanguageInUse(context);

            if(lang.equals("ca"))
                holder.title.setText(item.getNameCat());
            else if(lang.equals("es"))
                holder.title.setText(item.getNameEsp());
            else
                holder.title.setText(item.getNameCat());

            String thumbnailPath = item.getIcon();

            /*
            * If the item doesn't have icon, load the placeholder
            * */
            if (thumbnailPath == null || thumbnailPath.equals("null") || thumbnailPath.isEmpty()) {
                Picasso.get().load(R.drawable.placeholder).into(holder.thumbnail);

            } else {
                // Icon values are joined to the base from AppUtilites.getPath() with a slash in
                // between, so an icon "cat/1.png" loads getPath() + "/cat/1.png". If that download
                // fails, error() puts the placeholder in its place.
                thumbnailPath = AppUtilites.getPath() + "/" + thumbnailPath;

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
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the XML layout params are applied.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_store_category, parent, false);

        return new MyViewHolder(itemView);
    }

}
