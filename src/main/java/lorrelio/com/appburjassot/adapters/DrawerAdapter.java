/*
 * Backs a drawer list with a mixed list of IDrawerItem rows: view type 0 is a DrawerHeader showing
 * only a title, and type 1 is a DrawerItem showing a title and an optional icon. getViewTypeCount
 * declares the two types, so the list hands getView a recycled row only of the same type. getView
 * then reuses the holder stored in that row's tag instead of finding child views again. The list
 * lives in this adapter's own field rather than in ArrayAdapter's storage, which is why getCount
 * and getItem are overridden to read it.
 */
package lorrelio.com.appburjassot.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.models.Drawer.DrawerHeader;
import lorrelio.com.appburjassot.models.Drawer.DrawerItem;
import lorrelio.com.appburjassot.models.Drawer.IDrawerItem;

public class DrawerAdapter extends ArrayAdapter<IDrawerItem> {

    private Context context;
    private ArrayList<IDrawerItem> objects;

    /**
     * The resource id goes to ArrayAdapter, but getView never uses it; rows come from the two
     * drawer layouts.
     */
    public DrawerAdapter(Context context, int resource, ArrayList<IDrawerItem> objects) {
        super(context, resource);

        this.context = context;
        this.objects = objects;
    }

    @Override
    public int getCount() {
        // A null list gives an empty drawer, so the list's count query never touches a null
        // reference.
        if(objects != null)
            return objects.size();
        else
            return 0;
    }

    @Override
    public IDrawerItem getItem(int position) {
        if(objects != null)
            return objects.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an item only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must cover every value getItemViewType returns (0 and 1), because the list keeps a
        // separate recycling pool per type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to the item itself, so each IDrawerItem decides whether it is drawn as a
        // header or an element.
        return objects.get(position).getItemViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder itemViewHolder;
        HeaderViewHolder headerViewHolder;
        IDrawerItem item = objects.get(position);
        int type = item.getItemViewType();

        // 0: header row
        if(type == 0){
            // The cast relies on only DrawerHeader items reporting type 0; any other item
            // reporting 0 would throw ClassCastException.
            String headerTitle = ((DrawerHeader) item).getHeaderTitle();
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_drawer_header, null);

                headerViewHolder = new HeaderViewHolder();
                headerViewHolder.title = convertView.findViewById(R.id.drawer_item_title);

                // Storing the holder as the tag lets later calls that get this row back skip
                // findViewById.
                convertView.setTag(headerViewHolder);

            } else {
                // The list recycles a view only for a row of the same view type, so it carries
                // this holder type.
                headerViewHolder = (HeaderViewHolder) convertView.getTag();
            }

            headerViewHolder.title.setText(headerTitle);
        }

        // 1: element row
        if(type == 1) {
            // The cast relies on only DrawerItem items reporting type 1.
            DrawerItem drawerItem = (DrawerItem) item;

            String itemTitle = drawerItem.getTitle();
            Drawable icon = drawerItem.getIcon();

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_drawer_element, null);

                itemViewHolder = new ItemViewHolder();
                itemViewHolder.title = convertView.findViewById(R.id.drawer_item_title);
                itemViewHolder.icon = convertView.findViewById(R.id.drawer_item_icon);

                convertView.setTag(itemViewHolder);

            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }

            itemViewHolder.title.setText(itemTitle);

            // INVISIBLE rather than GONE keeps the icon's space, so titles of items with and
            // without icons stay aligned.
            if (icon != null) {
                itemViewHolder.icon.setVisibility(View.VISIBLE);
                itemViewHolder.icon.setImageDrawable(icon);
            } else {
                itemViewHolder.icon.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Holds the child views of an element row; it is attached to the row through setTag.
     */
    private static class ItemViewHolder {
        TextView title;
        ImageView icon;
    }

    private static class HeaderViewHolder {
        TextView title;
    }
}
