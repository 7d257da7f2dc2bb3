/*
 * Shows StoreCategory items as RecyclerView rows from the item_store_category layout, each with a
 * name and an icon. The list is kept by reference from the constructor. onCreateViewHolder
 * inflates a row whose title and image views MyViewHolder caches, and onBindViewHolder fills them.
 * Icons are loaded with Picasso from a URL built on AppUtilites.getPath(), with a bundled
 * placeholder for missing or failing images.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Stores.StoreCategory;
import lorrelio.com.appburjassot.utils.AppUtilites;

public class StoreCategoriesAdapter extends RecyclerView.Adapter<StoreCategoriesAdapter.MyViewHolder> {

    // Atributes
    private Context context;
    private List<StoreCategory> items;

    // Constructor
    public StoreCategoriesAdapter(Context context, List<StoreCategory> passedItems) {
        this.context = context;
        this.items = passedItems;

    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.category_image);
            title = view.findViewById(R.id.category_text);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_category, parent, false);

        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        StoreCategory category = items.get(position);
        // A null entry is skipped, leaving a recycled row showing its previous content.
        if (null == category) {
            return;
        }

        holder.title.setText(category.getName());

        String iconPath = category.getIcon();
        // Null, empty and the literal text "null" all count as no icon. For an icon "a.png" the
        // URL is the base path, then "/", then "a.png"; a failed download shows the placeholder
        // through error().
        if (null != iconPath && !iconPath.equals("null") && !iconPath.isEmpty()) {
            String url = AppUtilites.getPath() + "/" + iconPath;
            Picasso.get().load(url).error(R.drawable.placeholder).into(holder.thumbnail);
        }else{
            Picasso.get().load(R.drawable.placeholder).into(holder.thumbnail);
        }


    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
