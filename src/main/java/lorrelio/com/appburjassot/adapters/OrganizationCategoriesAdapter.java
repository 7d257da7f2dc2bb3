/*
 * Shows organization categories as tiles with a name and an icon. The icon URL is the app base
 * path, a slash and the icon value. When the icon is missing or fails to load, the organizations
 * placeholder is shown instead.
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
import lorrelio.com.appburjassot.models.Organizations.OrganizationCategory;
import lorrelio.com.appburjassot.utils.AppUtilites;

public class OrganizationCategoriesAdapter extends RecyclerView.Adapter<OrganizationCategoriesAdapter.MyViewHolder> {

    private List<OrganizationCategory> items;
    private Context context;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private TextView title;

        public MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.category_image);
            title = view.findViewById(R.id.category_text);
        }
    }

    public OrganizationCategoriesAdapter(Context context, List<OrganizationCategory> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public OrganizationCategoriesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_organization_category, parent, false);

        return new OrganizationCategoriesAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final OrganizationCategoriesAdapter.MyViewHolder holder, int position) {

        OrganizationCategory category = items.get(position);

        // Null entries are skipped, so their recycled row keeps whatever it showed before.
        if (category!=null) {

            holder.title.setText(category.getName());

            String icon = category.getIcon();

            // A null value, the literal text "null" or an empty string mean there is no icon, so
            // the placeholder is used without a network request.
            if (icon == null || icon.equals("null") || icon.isEmpty()) {
                Picasso.get()
                        .load(R.drawable.placeholder_organizations)
                        .into(holder.thumbnail);
            } else {
                String path = AppUtilites.getPath();
                // A slash is placed between the base path and the icon value, so with an icon of
                // "a.png" the URL ends in "/a.png".
                String imageURL = path + "/" + icon;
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
