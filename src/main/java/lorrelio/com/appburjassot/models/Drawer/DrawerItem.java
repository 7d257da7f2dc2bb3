package lorrelio.com.appburjassot.models.Drawer;

import android.graphics.drawable.Drawable;

/**
 * Drawer row with a title and an optional icon.
 */
public class DrawerItem implements IDrawerItem {
    private String title;
    private Drawable icon;

    /**
     * Title and icon are fixed here because there are no setters. The icon may be null for a row
     * without one.
     */
    public DrawerItem(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public int getItemViewType() {
        // View type 1 marks an element row; 0 is the header's.
        return 1;
    }
}
