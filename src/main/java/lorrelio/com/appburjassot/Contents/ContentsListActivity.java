/*
 * Lists the stored contents of one category, chosen by the id_category extra, and opens the detail
 * screen for a tapped item. onCreate reads the id, loads that category's contents and its name
 * from the local database, sets the toolbar to the name in the app language, and binds the list.
 * Nothing here uses the network; the list shows whatever the categories screen last synced.
 */
package lorrelio.com.appburjassot.Contents;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import lorrelio.com.appburjassot.BaseActionBarActivity;
import lorrelio.com.appburjassot.R;
import lorrelio.com.appburjassot.adapters.ContentsAdapter;
import lorrelio.com.appburjassot.database.ContentsDatabaseHandler;
import lorrelio.com.appburjassot.interfaces.RecyclerItemClickListener;
import lorrelio.com.appburjassot.models.Contents.Content;
import lorrelio.com.appburjassot.models.Contents.ContentCategory;
import lorrelio.com.appburjassot.utils.AppUtilites;
import lorrelio.com.appburjassot.utils.DividerItemDecoration;

public class ContentsListActivity extends BaseActionBarActivity {

    /**
     * Must match the adapter's list, because the click listener looks up the tapped position here.
     */
    private ArrayList<Content> contents;
    private RecyclerView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int idCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contents_list);
        setToolbar(getString(R.string.contents_list_title));

        list = (RecyclerView) findViewById(R.id.list_news);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(llm);
        idCategory = getIdCategoryFromIntent();
        contents = getContentsFromDatabase(idCategory);

        ContentCategory category = getContentCategory(idCategory);
        String lang = AppUtilites.getLanguageInUse(getApplicationContext());
        // Unlike the detail screen, this comparison is case-sensitive. Anything other than exactly
        // "es" falls back to the Catalan name.
        if (lang.equals("ca")) {
            setToolbar(category.getNameCat());
        } else if (lang.equals("es")) {
            setToolbar(category.getNameEsp());
        } else {
            setToolbar(category.getNameCat());
        }


        // The contents are bound here only when the list is not empty. The adapter set on the next
        // lines binds the same list again, so an empty category shows an empty list.
        if (contents.size() > 0) {
            setItemsInListview(contents);
        }

        ContentsAdapter adapt = new ContentsAdapter(getApplicationContext(), contents);
        list.setAdapter(adapt);

        list.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The id is passed as id_content, the key ContentsDetailActivity reads to load the
                // item.
                int idContent = contents.get(position).getId();
                Intent intent = new Intent(getApplicationContext(), ContentsDetailActivity.class);
                intent.putExtra("id_content", idContent);
                startActivity(intent);
            }
        }));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(itemDecoration);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings id is consumed without any action; since onCreateOptionsMenu inflates
            // nothing, the home arrow is the item that normally reaches this method.
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onEdictNotificationReceivedActions(Bundle notification) {

    }

    @Override
    protected void onIncidenceReceivedActions(Bundle notification) {

    }

    @Override
    protected void onNotificationReceivedActions(Bundle notification) {

    }


    /*
        Coloca los elementos en la lista.
     */
    private void setItemsInListview(ArrayList<Content> contents) {
        // Replacing the adapter and the field together keeps item taps in step with what is shown.
        ContentsAdapter adapt = new ContentsAdapter(getApplicationContext(), contents);
        list.setAdapter(adapt);
        list.getAdapter().notifyDataSetChanged();
        this.contents = contents;
    }

    private ContentCategory getContentCategory(int idCategory) {
        ContentsDatabaseHandler db = ContentsDatabaseHandler.getInstance(getApplicationContext());
        return db.getContentCategory(idCategory);
    }

    private ArrayList<Content> getContentsFromDatabase(int idCategory) {
        ArrayList<Content> contents = new ArrayList<>();
        ContentsDatabaseHandler db = ContentsDatabaseHandler.getInstance(getApplicationContext());
        contents = db.getContentsInCategory(idCategory);
        return contents;
    }

    private int getIdCategoryFromIntent() {
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because getExtras() returns null when there are
        // none. If the id_category key is missing, the id is -1.
        if (extras.containsKey("id_category")) {
            return extras.getInt("id_category");
        } else {
            return -1;
        }
    }
}
