package lorrelio.com.appburjassot;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.adapters.NavigationDrawerAdapter;
import lorrelio.com.appburjassot.models.Drawer.DrawerHeader;
import lorrelio.com.appburjassot.models.Drawer.DrawerItem;
import lorrelio.com.appburjassot.models.Drawer.IDrawerItem;
import lorrelio.com.appburjassot.utils.AppUtilites;

/**
 * Navigation drawer of the home screen: a fixed header with the user's name and picture
 * (app_user_name, app_user_picture, filled by MainActivity) above the list of rows. The rows depend
 * on the session state and are numbered as MainActivity.onNavigationDrawerItemSelected reads them;
 * a tap on a row reports its position to the activity and closes the drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private RecyclerView mDrawerList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host activity implements
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to an activity it has left.
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerList = (RecyclerView) view.findViewById(R.id.drawer_list);
        mDrawerList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Every row view that comes on screen gets the click listener, so a tap (or performClick)
        // on an element row reports its adapter position; section titles do nothing.
        mDrawerList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View row) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time, so it matches the list as setUp last
                        // rebuilt it. A row that is being removed reports NO_POSITION and is
                        // skipped.
                        int position = mDrawerList.getChildAdapterPosition(v);
                        if (position != RecyclerView.NO_POSITION
                                && mDrawerList.getAdapter().getItemViewType(position) == 1) {
                            selectItem(position);
                        }
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
                // A row that leaves the screen drops its listener and gets a new one when it is
                // attached again.
                row.setOnClickListener(null);
            }
        });

        return view;
    }

    /**
     * Keeps the drawer and (re)builds the rows for the current session state. Called in the
     * activity's onCreate and again on every onResume: the list is replaced, never added to.
     *
     * @param fragmentId   id of this fragment in the activity layout
     * @param drawerLayout the DrawerLayout that holds it
     * @param toolbar      the activity's toolbar; its home button is handled by the activity
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // This is the view that selectItem later passes to closeDrawer.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // mDrawerList is set in onCreateView, so setUp must run after the view exists. A new
        // adapter on every call picks up the current login state.
        mDrawerList.setAdapter(new NavigationDrawerAdapter(getActivity(), getDrawerItems()));
    }

    /**
     * The rows, logged in: 0-1 titles, 2 profile, 3 logout, 4 language, 5 title, 6 suggestions,
     * 7 my incidences, 8 places, 9 edict subscriptions, 10 pharmacies, 11 title, 12 privacy.
     * Logged out: 0-1 titles, 2 login, 3 language, 4 title, 5 suggestions, 6 my incidences,
     * 7 places, 8 edict subscriptions, 9 pharmacies, 10 title, 11 privacy.
     */
    private List<IDrawerItem> getDrawerItems() {
        List<IDrawerItem> items = new ArrayList<>();

        items.add(new DrawerHeader(getString(R.string.drawer_title_menu)));
        items.add(new DrawerHeader(getString(R.string.drawer_title_account)));

        // Logged in adds two rows here and logged out adds one, so every later position shifts by
        // one. For example, places is row 8 when logged in and row 7 when logged out.
        if (AppUtilites.isLoggedIn(getActivity().getApplicationContext())) {
            items.add(new DrawerItem(getString(R.string.drawer_profile), getIcon(R.drawable.ic_drawer_profile)));
            items.add(new DrawerItem(getString(R.string.drawer_logout), getIcon(R.drawable.ic_drawer_logout)));
        } else {
            items.add(new DrawerItem(getString(R.string.drawer_login), getIcon(R.drawable.ic_drawer_login)));
        }

        items.add(new DrawerItem(getString(R.string.drawer_language), getIcon(R.drawable.ic_drawer_language)));

        items.add(new DrawerHeader(getString(R.string.drawer_title_services)));
        items.add(new DrawerItem(getString(R.string.drawer_suggestions), getIcon(R.drawable.ic_drawer_suggestions)));
        items.add(new DrawerItem(getString(R.string.drawer_sent_incidences), getIcon(R.drawable.ic_drawer_incidences)));
        items.add(new DrawerItem(getString(R.string.drawer_places), getIcon(R.drawable.ic_drawer_places)));
        items.add(new DrawerItem(getString(R.string.drawer_edict_subscriptions), getIcon(R.drawable.ic_drawer_edicts)));
        items.add(new DrawerItem(getString(R.string.drawer_pharmacies), getIcon(R.drawable.ic_drawer_pharmacies)));

        items.add(new DrawerHeader(getString(R.string.drawer_title_legal)));
        items.add(new DrawerItem(getString(R.string.drawer_privacy), getIcon(R.drawable.ic_drawer_privacy)));

        return items;
    }

    private Drawable getIcon(int resId) {
        // getActivity() supplies the context, so this only runs while the fragment is attached.
        return ContextCompat.getDrawable(getActivity(), resId);
    }

    /**
     * Closes the drawer and reports the tapped row to the activity.
     */
    private void selectItem(int position) {
        Log.d("DEBUG", "NavigationDrawerFragment :: row " + position);

        // The drawer starts closing before the activity reacts to the tap.
        mDrawerLayout.closeDrawer(mFragmentContainerView);
        mCallbacks.onNavigationDrawerItemSelected(position);
    }
}
