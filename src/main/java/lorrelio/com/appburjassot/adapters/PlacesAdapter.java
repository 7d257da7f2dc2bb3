/*
 * Lists places with a name, an address, a phone number and an image. The image URL is the app base
 * path, a slash and the place's image value. The generic placeholder is shown when there is no
 * image or it fails to load.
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
import lorrelio.com.appburjassot.models.Places.Place;
import lorrelio.com.appburjassot.utils.AppUtilites;

public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.MyViewHolder> {

        private List<Place> items;
        private Context context;

        public static class MyViewHolder extends RecyclerView.ViewHolder {

            private ImageView thumbnail;
            private TextView name;
            private TextView address;
            private TextView telephone;

            public MyViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.place_image);
                name = (TextView) view.findViewById(R.id.place_name);
                address = (TextView) view.findViewById(R.id.place_address);
                telephone = (TextView) view.findViewById(R.id.place_telephone);
            }
        }

        public PlacesAdapter(Context context, List<Place> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public PlacesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_place, parent, false);

            return new PlacesAdapter.MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final PlacesAdapter.MyViewHolder holder, int position) {

            // The position indexes straight into the caller's list, which must not be changed
            // without notifying the adapter.
            Place place = items.get(position);

            // Null entries are skipped, so their recycled row keeps the text and image from an
            // earlier bind.
            if (place!=null) {

                holder.name.setText(place.getName());
                holder.address.setText(place.getAddress());
                // The phone is shown as stored, with no formatting.
                holder.telephone.setText(place.getPhone());

                String image = place.getImage();
                // A null value, the literal text "null" or an empty string skip the network load
                // and show the placeholder.
                if (image == null || image.equals("null") || image.isEmpty()) {
                    Picasso.get()
                            .load(R.drawable.placeholder)
                            .into(holder.thumbnail);
                } else {
                    String path = AppUtilites.getPath();
                    // A slash separates the base path from the image value; for example, "c.png"
                    // gives a URL ending in "/c.png".
                    String imageURL = path + "/" + image;
                    Picasso.get()
                            .load(imageURL)
                            .error(R.drawable.placeholder)
                            .into(holder.thumbnail);
                }
            }
        }

        @Override
        public int getItemCount() {
            return  items.size();
        }

    }
