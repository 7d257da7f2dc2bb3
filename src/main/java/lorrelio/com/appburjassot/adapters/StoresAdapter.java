/*
 * Shows Store items as RecyclerView rows from the item_store layout, each with a name, a headline
 * and an image. The caller's list is kept by reference. onCreateViewHolder inflates a row whose
 * views MyViewHolder caches, and onBindViewHolder copies one store's fields into them. The image
 * is loaded through Picasso from a URL built on AppUtilites.getPath(), or the bundled placeholder
 * is shown when the image is absent.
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
import lorrelio.com.appburjassot.models.Stores.Store;
import lorrelio.com.appburjassot.utils.AppUtilites;

public class StoresAdapter extends RecyclerView.Adapter<StoresAdapter.MyViewHolder> {

    private Context context;
    private List<Store> items;


    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView headline;
        private ImageView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.store_image);
            title = view.findViewById(R.id.store_name);
            headline = view.findViewById(R.id.store_headline);
        }
    }


    public StoresAdapter(Context context, List<Store> passedItems) {
        this.context = context;
        this.items = passedItems;

    }



    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store, parent, false);

        return new MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Store store = items.get(position);

        // A null store leaves the row as it was, which on a recycled row means stale text and
        // image.
        if (null == store) {
            return;
        }

        holder.title.setText(store.getName());
        holder.headline.setText(store.getHeadline());

        String image = store.getImage();
        // An image value of null, empty or the text "null" loads the placeholder directly;
        // otherwise the URL joins the base path and the image with "/", and error() swaps in the
        // placeholder if the load fails.
        if (null != image && !image.equals("null") && !image.isEmpty()) {
            String url = AppUtilites.getPath() + "/" + image;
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
