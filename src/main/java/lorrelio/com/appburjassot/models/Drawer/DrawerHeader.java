/*
 * A drawer list entry that carries only a title and reports the fixed view type 0 to whatever
 * adapter lists it.
 */
package lorrelio.com.appburjassot.models.Drawer;

public class DrawerHeader implements IDrawerItem {
    private String headerTitle;

    public DrawerHeader(String title){
        headerTitle = title;
    }
    public void setHeaderTitle(String title) {
        headerTitle = title;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }
    @Override
    public int getItemViewType() {
        return 0;
    }
}
