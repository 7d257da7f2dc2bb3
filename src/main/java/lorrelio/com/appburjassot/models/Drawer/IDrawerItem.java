/*
 * Common type for drawer entries, each reporting its own adapter view type.
 */
package lorrelio.com.appburjassot.models.Drawer;

public interface IDrawerItem {
    public int getItemViewType();
}
