/*
 * Builds the navigation drawer list from a mix of header and item entries, each of which reports
 * its own view type. Type 0 inflates a header row that shows a title, and type 1 inflates an
 * element row that shows a title and an icon. onBindViewHolder reads the type again to decide
 * which holder and model class to cast to. delete removes an entry from the caller's list and
 * animates its removal.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Drawer.DrawerHeader;
import lorrelio.com.appburjassot.models.Drawer.DrawerItem;
import lorrelio.com.appburjassot.models.Drawer.IDrawerItem;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts as an empty list, but the constructor always replaces it with the caller's list,
     * which delete then changes in place.
     */
    List<IDrawerItem> data= Collections.emptyList();

    public NavigationDrawerAdapter(Context context, List<IDrawerItem> data) {
        this.context = context;
        inflater= LayoutInflater.from(context);
        this.data=data;
    }

    public void delete(int position) {
        // Removes the entry from the shared list before notifying, so the RecyclerView sees the
        // new size when it animates; the position must be within the list.
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the entry itself: 0 for a header and 1 for an element.
        return data.get(position).getItemViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Only types 0 and 1 produce a holder; any other type reaches the final branch.
        if (viewType == 0) {
            // ITEM HEADER
            view = inflater.inflate(R.layout.item_drawer_header, parent, false);
            return new DrawerHeaderViewHolder(view);
        } else if (viewType == 1) {
            // ITEM MEMBER
            view = inflater.inflate(R.layout.item_drawer_element, parent, false);
            return new DrawerItemViewHolder(view);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The type is read again so the casts below match the holder that onCreateViewHolder made
        // for that type.
        int itemViewType = getItemViewType(position);
        IDrawerItem item = data.get(position);

        if (itemViewType == 0) {
            // The cast requires that every type-0 entry is a DrawerHeader.
            String title= ((DrawerHeader) item).getHeaderTitle();
            ((DrawerHeaderViewHolder)holder).title.setText(title);
        }

        if (itemViewType == 1) {

            // The cast requires that every type-1 entry is a DrawerItem.
            DrawerItem current=(DrawerItem)item;
            String title=current.getTitle();
            Drawable icon=current.getIcon();

            ((DrawerItemViewHolder)holder).title.setText(title);
            ((DrawerItemViewHolder)holder).icon.setImageDrawable(icon);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class DrawerItemViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView icon;

        public DrawerItemViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.drawer_item_icon);
            title = (TextView) itemView.findViewById(R.id.drawer_item_title);
        }
    }

    /**
     * The header layout uses the same title id as the element layout.
     */
    class DrawerHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        public DrawerHeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.drawer_item_title);
        }
    }
}
