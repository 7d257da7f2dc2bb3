/*
 * Lists organizations with a name and an image. The image URL is the app base path, a slash and
 * the organization's image value. The organizations placeholder is shown when there is no image or
 * the download fails.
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
import lorrelio.com.appburjassot.models.Organizations.Organization;
import lorrelio.com.appburjassot.utils.AppUtilites;

public class OrganizationsAdapter extends RecyclerView.Adapter<OrganizationsAdapter.MyViewHolder> {

    private List<Organization> items;
    private Context context;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private TextView title;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.organization_image);
            title = (TextView) view.findViewById(R.id.organization_name);
        }
    }

    public OrganizationsAdapter(Context context, List<Organization> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public OrganizationsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_organization, parent, false);

        return new OrganizationsAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final OrganizationsAdapter.MyViewHolder holder, int position) {

        Organization organization = items.get(position);

        // Null entries are skipped, so a recycled row keeps its earlier content.
        if (organization!=null) {

            holder.title.setText(organization.getName());

            String image = organization.getImage();
            // A null value, the literal text "null" or an empty string all mean there is no image.
            if (image == null || image.equals("null") || image.isEmpty()) {
                Picasso.get()
                        .load(R.drawable.placeholder_organizations)
                        .into(holder.thumbnail);
            } else {
                String path = AppUtilites.getPath();
                // A slash separates the base path from the image value; for example, an image
                // value of "b.jpg" gives a URL ending in "/b.jpg".
                String imageURL = path + "/" + image;
                Picasso.get()
                        .load(imageURL)
                        .error(R.drawable.placeholder_organizations)
                        .into(holder.thumbnail);
            }
        }
    }

    @Override
    public int getItemCount() {
        return  items.size();
    }

}
