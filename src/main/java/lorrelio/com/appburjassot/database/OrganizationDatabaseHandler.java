/*
 * Keeps the local copy of organizations and their categories in three tables: organizations,
 * organization_categories, and the organization_category link table that pairs id_organization
 * with id_category. insertOrganizations is the sync entry point: on an empty organizations table
 * it bulk-inserts every record, otherwise it deletes, inserts or updates each one by its enabled
 * value and rewrites that organization's links. Readers map columns 0 to 11 of an organizations
 * row by position onto an Organization, list only enabled='1' rows except in getOrganization, and
 * then run one join query per organization to attach its categories sorted by name. One lazily
 * created instance wraps the shared DataBase.
 */
package lorrelio.com.appburjassot.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import lorrelio.com.appburjassot.models.Organizations.Organization;
import lorrelio.com.appburjassot.models.Organizations.OrganizationCategory;

public class OrganizationDatabaseHandler {
    /*-- INSTANCE --*/
    private static OrganizationDatabaseHandler instance;

    /**
     * The first call fixes the Context used; later calls return the same handler whatever Context
     * they pass.
     */
    public static OrganizationDatabaseHandler getInstance(Context context){
        if (instance == null){
            instance = new OrganizationDatabaseHandler(context);
        }
        return instance;
    }


    /*-- DATABASE --*/
    private DataBase database;

    private OrganizationDatabaseHandler(Context context){
        database = DataBase.getInstance(context);
    }


    /*-- METHODS --*/
    public void clearOrganizationsAndOrganizationCategories(){
        // Only organization_categories is emptied; organization rows and organization_category
        // links are left in place.
        String sql = "DELETE FROM organization_categories";
        database.exec(sql);
    }

    public void clearOrganizationsAndOrganizationsCategoriesReal(){
        // Empties all three tables, organizations, the organization_category links and the
        // organization_categories list, so the next insertOrganizations sees an empty table and
        // takes the bulk path.
        String sql = "DELETE FROM organizations";
        database.exec(sql);
        sql = "DELETE FROM organization_category";
        database.exec(sql);
        sql = "DELETE FROM organization_categories";
        database.exec(sql);

    }


    public boolean existsOrganization(int organization){
        String sql = "SELECT id FROM organizations WHERE id='" + organization + "'";
        Cursor cursor = database.query(sql);
        boolean aux = false;
        if (cursor != null){
            // The row must exist and its id be above zero, so a stored id 0 reads as absent.
            if (cursor.moveToFirst() && cursor.getInt(0) > 0){
                aux = true;
            }
            cursor.close();
        }
        return aux;
    }


    public boolean existsOrganizationCategory(int category){
        String sql = "SELECT id FROM organization_categories WHERE id='" + category + "'";
        Cursor cursor = database.query(sql);
        boolean aux = false;
        if (cursor != null){
            // Same rule as existsOrganization: a category row with id 0 or below is reported as
            // absent.
            if (cursor.moveToFirst() && cursor.getInt(0) > 0){
                aux = true;
            }
            cursor.close();
        }
        return aux;
    }


    /**
     * Errors from toSQL or exec are only logged; the category is then simply missing from the
     * table.
     */
    public void insertOrganizationCategoryIntoDatabase(OrganizationCategory category) {
        try {
            String sql = category.toSQL();
            database.exec(sql);
        }
        catch(Exception e)
        {
            Log.d("DEBUG", String.valueOf(e.getMessage()));
        }
    }




    /**
     * A null list is ignored, and one failing category does not stop the others since each insert
     * catches its own errors.
     */
    public void insertOrganizationCategories(List<OrganizationCategory> aux){
        if (aux != null){
            for (OrganizationCategory x : aux){
                insertOrganizationCategoryIntoDatabase(x);
            }
        }
    }


    /**
     * freshInstall true means a bulk load into an empty table, so no old links exist to remove;
     * false clears this organization's links first so dropped categories vanish.
     */
    public void insertOrganizationIntoDatabase(Organization organization, boolean freshInstall) {
        try {
            if(!freshInstall) {
                //DELETE THIS BECAUSE MAYBE HAVE CHANGED
                String sql_delete = "DELETE FROM organization_category WHERE id_organization='" + organization.getId() + "'";
                database.exec(sql_delete);
            }
            // The organization row goes in before its links; toSQLCategories supplies one
            // statement per link row.
            String sql = organization.toSQL();
            database.exec(sql);

            ArrayList<String> aux = organization.toSQLCategories();
            if(aux.size()>0){
                for(int i=0;i<aux.size();i++){
                    database.exec(aux.get(i));
                }
            }
        }
        catch(Exception e)
        {
            // Each exec stands alone, so an exception part way leaves the earlier statements
            // applied: if toSQL throws after the non-fresh delete, the old links are gone and
            // nothing replaces them.
            Log.d("DEBUG", String.valueOf(e.getMessage()));
        }
    }


    /**
     * Syncs a downloaded list into the tables; a null list changes nothing.
     */
    public void insertOrganizations(List<Organization> aux){
        if (aux != null){
            // queryNumEntries counts the rows in organizations; any row means an earlier load
            // exists, so each record is reconciled one by one instead of bulk-inserted.
            if(DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "organizations")>0){
                for (Organization x : aux){
                    // enabled 0, 2, 3 or 4 means remove: a record with id 7 and enabled 2 deletes
                    // row 7 and its links if present and is never inserted. Every other value,
                    // including 1, inserts a new id or updates an existing one.
                    if( x.getEnabled()==0 ||
                        x.getEnabled()==2 ||
                        x.getEnabled()==3 ||
                        x.getEnabled()==4){
                        if(existsOrganizationInDatabase(x.getId())){
                            deleteOrganization(x.getId());
                        }
                    }
                    else{
                        // Inserting with freshInstall false first clears any stale links for this
                        // id before adding the new ones.
                        if(!existsOrganizationInDatabase(x.getId())) insertOrganizationIntoDatabase(x,false);
                        else updateOrganization(x);
                    }

                }
            }
            else{
                // On an empty table every record is inserted whatever its enabled value, so
                // disabled ones are stored too; the list readers skip them through enabled='1'.
                for (Organization x : aux){
                    insertOrganizationIntoDatabase(x,true);
                }
            }

        }
    }


    /**
     * Removes the organization row and then every link row naming it; the categories in
     * organization_categories are kept.
     */
    private void deleteOrganization(int id){
        String sql = "DELETE FROM organizations WHERE id='" + id + "'";
        database.exec(sql);
        //ALSO DELETE CATEGORIES BY THIS ORGANIZATION
        sql = "DELETE FROM organization_category WHERE id_organization='" + id + "'";
        database.exec(sql);
    }

    /**
     * Rewrites the row with toSQLUpdate, then replaces all its links, deleting first and
     * re-inserting from toSQLCategories, so a category dropped upstream disappears. There is no
     * try here, so an exception reaches insertOrganizations and ends its loop for the remaining
     * records.
     */
    private void updateOrganization(Organization organization){
        String sql = organization.toSQLUpdate();
        database.exec(sql);
        //ALSO DELETE CATEGORIES BY THIS ORGANIZATION
        String sql_delete = "DELETE FROM organization_category WHERE id_organization='" + organization.getId() + "'";
        database.exec(sql_delete);

        //INSERT CATEGORIES OF THIS ORGANIZATION
        ArrayList<String> aux = organization.toSQLCategories();
        if(aux.size()>0){
            for(int i=0;i<aux.size();i++){
                database.exec(aux.get(i));
            }
        }



    }

    /**
     * COUNT returns exactly one row even for a missing id, so moveToFirst succeeds and the count
     * decides: 0 gives false, 1 or more gives true. Unlike existsOrganization, a stored id 0
     * counts as present.
     */
    private boolean existsOrganizationInDatabase(int organization){
        String sql = "SELECT COUNT(id) as mcount FROM organizations WHERE id='" + organization + "'";
        Cursor cursor = database.query(sql);
        boolean aux = false;
        if (cursor != null){
            if (cursor.moveToFirst() && cursor.getInt(0) > 0){
                aux = true;
            }
            cursor.close();
        }
        return aux;
    }


    /**
     * Columns are read by position from SELECT *, so the organizations table must keep id, name,
     * description, address, lat, lng, phone, email, website, facebook, twitter and image as its
     * first twelve columns in that order.
     */
    public ArrayList<Organization> getOrganizations(){
        ArrayList<Organization> aux = new ArrayList<>();
        String sql = "SELECT * FROM organizations WHERE enabled='1' ORDER BY name ASC";
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Organization organization = new Organization();
                    organization.setId(cursor.getInt(0));
                    organization.setName(cursor.getString(1));
                    organization.setDescription(cursor.getString(2));
                    organization.setAddress(cursor.getString(3));
                    organization.setLat(cursor.getDouble(4));
                    organization.setLng(cursor.getDouble(5));
                    organization.setPhone(cursor.getString(6));
                    organization.setEmail(cursor.getString(7));
                    organization.setWebsite(cursor.getString(8));
                    organization.setFacebook(cursor.getString(9));
                    organization.setTwitter(cursor.getString(10));
                    organization.setImage(cursor.getString(11));
                    aux.add(organization);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        //GET CATEGORIES BY ORGANIZATION
        if(aux.size()>0){
            // The organizations cursor is already closed here; each organization costs one more
            // query, so n enabled organizations mean n + 1 queries in all.
            for(Organization org: aux){
                //GET ALL CATEGORIES
                ArrayList<OrganizationCategory> categories = new ArrayList<OrganizationCategory>();

                // Joins each link to its category and sorts by category name; an organization
                // without links gets an empty list, not null.
                String sql_category = "SELECT b.id,b.name,b.icon FROM organization_category a JOIN organization_categories b ON(a.id_category=b.id) WHERE a.id_organization='"+ org.getId() + "'  ORDER BY b.name ASC";
                Cursor cursor2 = database.query(sql_category);
                if (cursor2 != null){
                    if (cursor2.moveToFirst()) {
                        while (!cursor2.isAfterLast()) {
                            OrganizationCategory organizationCategory = new OrganizationCategory();
                            organizationCategory.setId(cursor2.getInt(0));
                            organizationCategory.setName(cursor2.getString(1));
                            organizationCategory.setIcon(cursor2.getString(2));
                            categories.add(organizationCategory);
                            cursor2.moveToNext();
                        }
                    }
                    cursor2.close();
                }

                org.setCategories(categories);
            }
        }


        return aux;
    }


    /**
     * When no row has this id the result is a new Organization with default values and no
     * categories set; enabled is not checked, so a disabled organization is still returned.
     */
    public Organization getOrganization(int id){
        Organization organization = new Organization();
        String sql = "SELECT * FROM organizations WHERE id='" + id + "' ORDER BY name ASC";
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                organization.setId(cursor.getInt(0));
                organization.setName(cursor.getString(1));
                organization.setDescription(cursor.getString(2));
                organization.setAddress(cursor.getString(3));
                organization.setLat(cursor.getDouble(4));
                organization.setLng(cursor.getDouble(5));
                organization.setPhone(cursor.getString(6));
                organization.setEmail(cursor.getString(7));
                organization.setWebsite(cursor.getString(8));
                organization.setFacebook(cursor.getString(9));
                organization.setTwitter(cursor.getString(10));
                organization.setImage(cursor.getString(11));

                //GET ALL CATEGORIES
                ArrayList<OrganizationCategory> categories = new ArrayList<OrganizationCategory>();

                String sql_category = "SELECT b.id,b.name,b.icon FROM organization_category a JOIN organization_categories b ON(a.id_category=b.id) WHERE a.id_organization='"+ organization.getId() + "'  ORDER BY b.name ASC";
                Cursor cursor2 = database.query(sql_category);
                if (cursor2 != null){
                    if (cursor2.moveToFirst()) {
                        while (!cursor2.isAfterLast()) {
                            OrganizationCategory organizationCategory = new OrganizationCategory();
                            organizationCategory.setId(cursor2.getInt(0));
                            organizationCategory.setName(cursor2.getString(1));
                            organizationCategory.setIcon(cursor2.getString(2));
                            categories.add(organizationCategory);
                            cursor2.moveToNext();
                        }
                    }
                    cursor2.close();
                }

                organization.setCategories(categories);

            }
            cursor.close();
        }
        return organization;
    }




    /**
     * Lists every category, read by position as id, name and icon and sorted by name, with nothing
     * filtered out.
     */
    public ArrayList<OrganizationCategory> getOrganizationsCategories(){
        ArrayList<OrganizationCategory> aux = new ArrayList<>();
        String sql = "SELECT * FROM organization_categories  ORDER BY name ASC";
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    OrganizationCategory category = new OrganizationCategory();
                    category.setId(cursor.getInt(0));
                    category.setName(cursor.getString(1));
                    category.setIcon(cursor.getString(2));
                    aux.add(category);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return aux;
    }

    /**
     * A missing id returns a new OrganizationCategory holding default values, never null.
     */
    public OrganizationCategory getOrganizationCategory(int id){
        OrganizationCategory category = new OrganizationCategory();
        String sql = "SELECT * FROM organization_categories WHERE id='" + id + "'  ORDER BY name ASC";
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                category.setId(cursor.getInt(0));
                category.setName(cursor.getString(1));
                category.setIcon(cursor.getString(2));

            }
            cursor.close();
        }
        return category;
    }

    public ArrayList<Organization> getOrganizationsInCategory(int categoryId){
        ArrayList<Organization> aux = new ArrayList<>();
        // With SELECT * over the join the organizations columns come first, so indices 0 to 11 map
        // as in getOrganizations and the link columns after them are ignored. Only organizations
        // linked to categoryId and with enabled='1' are returned.
        String sql = "SELECT * FROM organizations JOIN organization_category ON(id_organization=id) WHERE id_category='" + categoryId + "' AND organizations.enabled='1' ORDER BY name ASC";
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Organization organization = new Organization();
                    organization.setId(cursor.getInt(0));
                    organization.setName(cursor.getString(1));
                    organization.setDescription(cursor.getString(2));
                    organization.setAddress(cursor.getString(3));
                    organization.setLat(cursor.getDouble(4));
                    organization.setLng(cursor.getDouble(5));
                    organization.setPhone(cursor.getString(6));
                    organization.setEmail(cursor.getString(7));
                    organization.setWebsite(cursor.getString(8));
                    organization.setFacebook(cursor.getString(9));
                    organization.setTwitter(cursor.getString(10));
                    organization.setImage(cursor.getString(11));
                    aux.add(organization);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }


        //GET CATEGORIES BY ORGANIZATION
        if(aux.size()>0){
            // Each result gets all of its categories, not only categoryId, because this query
            // filters by organization alone.
            for(Organization org: aux){
                //GET ALL CATEGORIES
                ArrayList<OrganizationCategory> categories = new ArrayList<OrganizationCategory>();

                String sql_category = "SELECT b.id,b.name,b.icon FROM organization_category a JOIN organization_categories b ON(a.id_category=b.id) WHERE a.id_organization='"+ org.getId() + "' ORDER BY b.name ASC";
                Cursor cursor2 = database.query(sql_category);
                if (cursor2 != null){
                    if (cursor2.moveToFirst()) {
                        while (!cursor2.isAfterLast()) {
                            OrganizationCategory organizationCategory = new OrganizationCategory();
                            organizationCategory.setId(cursor2.getInt(0));
                            organizationCategory.setName(cursor2.getString(1));
                            organizationCategory.setIcon(cursor2.getString(2));
                            categories.add(organizationCategory);
                            cursor2.moveToNext();
                        }
                    }
                    cursor2.close();
                }

                org.setCategories(categories);
            }
        }

        return aux;
    }

    /**
     * Narrows getOrganizationsInCategory to names containing search; the % on both sides matches
     * anywhere in the name, and SQLite's LIKE ignores case for ASCII letters.
     */
    public ArrayList<Organization> getOrganizationsInCategoryWithName(int categoryId, String search){
        ArrayList<Organization> aux = new ArrayList<>();
        // Single quotes in the search text are doubled so they stay inside the SQL literal
        String sql = "SELECT DISTINCT(id),name,description,address,lat,lng,phone,email,website,facebook,twitter,image FROM organizations " +
                     "JOIN organization_category ON(id_organization=id) WHERE id_category='" + categoryId +
                     "' AND name LIKE '%"+(search == null ? null : search.replace("'", "''"))+"%' AND enabled='1' ORDER BY name ASC";
        // Example: search O'Brien becomes the pattern %O''Brien%, which SQLite reads as a name
        // containing O'Brien. Since one category is fixed, DISTINCT only folds rows when the same
        // link pair is stored twice.
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Organization organization = new Organization();
                    organization.setId(cursor.getInt(0));
                    organization.setName(cursor.getString(1));
                    organization.setDescription(cursor.getString(2));
                    organization.setAddress(cursor.getString(3));
                    organization.setLat(cursor.getDouble(4));
                    organization.setLng(cursor.getDouble(5));
                    organization.setPhone(cursor.getString(6));
                    organization.setEmail(cursor.getString(7));
                    organization.setWebsite(cursor.getString(8));
                    organization.setFacebook(cursor.getString(9));
                    organization.setTwitter(cursor.getString(10));
                    organization.setImage(cursor.getString(11));
                    aux.add(organization);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }


        //GET CATEGORIES BY ORGANIZATION
        if(aux.size()>0){
            for(Organization org: aux){
                //GET ALL CATEGORIES
                ArrayList<OrganizationCategory> categories = new ArrayList<OrganizationCategory>();

                String sql_category = "SELECT b.id,b.name,b.icon FROM organization_category a JOIN organization_categories b ON(a.id_category=b.id) WHERE a.id_organization='"+ org.getId() + "' ORDER BY b.name ASC";
                Cursor cursor2 = database.query(sql_category);
                if (cursor2 != null){
                    if (cursor2.moveToFirst()) {
                        while (!cursor2.isAfterLast()) {
                            OrganizationCategory organizationCategory = new OrganizationCategory();
                            organizationCategory.setId(cursor2.getInt(0));
                            organizationCategory.setName(cursor2.getString(1));
                            organizationCategory.setIcon(cursor2.getString(2));
                            categories.add(organizationCategory);
                            cursor2.moveToNext();
                        }
                    }
                    cursor2.close();
                }

                org.setCategories(categories);
            }
        }

        return aux;
    }


    /**
     * Searches all enabled organizations by name; because of the join with organization_category,
     * an organization with no link is never found.
     */
    public ArrayList<Organization> getOrganizationsWithName(String search){
        ArrayList<Organization> aux = new ArrayList<>();
        // Single quotes in the search text are doubled so they stay inside the SQL literal
        String sql = "SELECT DISTINCT(id),name,description,address,lat,lng,phone,email,website,facebook,twitter,image FROM organizations " +
                     "JOIN organization_category ON(id_organization=id) WHERE name LIKE '%"+(search == null ? null : search.replace("'", "''"))+ "%' " +
                     "AND enabled='1'  ORDER BY name ASC";
        // DISTINCT folds the one row per link into one: an organization in three categories yields
        // three joined rows and a single result.
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Organization organization = new Organization();
                    organization.setId(cursor.getInt(0));
                    organization.setName(cursor.getString(1));
                    organization.setDescription(cursor.getString(2));
                    organization.setAddress(cursor.getString(3));
                    organization.setLat(cursor.getDouble(4));
                    organization.setLng(cursor.getDouble(5));
                    organization.setPhone(cursor.getString(6));
                    organization.setEmail(cursor.getString(7));
                    organization.setWebsite(cursor.getString(8));
                    organization.setFacebook(cursor.getString(9));
                    organization.setTwitter(cursor.getString(10));
                    organization.setImage(cursor.getString(11));
                    aux.add(organization);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }


        //GET CATEGORIES BY ORGANIZATION
        if(aux.size()>0){
            // Categories are attached per organization exactly as in getOrganizations, one extra
            // query each.
            for(Organization org: aux){
                //GET ALL CATEGORIES
                ArrayList<OrganizationCategory> categories = new ArrayList<OrganizationCategory>();

                String sql_category = "SELECT b.id,b.name,b.icon FROM organization_category a JOIN organization_categories b ON(a.id_category=b.id) WHERE a.id_organization='"+ org.getId() + "' ORDER BY b.name ASC";
                Cursor cursor2 = database.query(sql_category);
                if (cursor2 != null){
                    if (cursor2.moveToFirst()) {
                        while (!cursor2.isAfterLast()) {
                            OrganizationCategory organizationCategory = new OrganizationCategory();
                            organizationCategory.setId(cursor2.getInt(0));
                            organizationCategory.setName(cursor2.getString(1));
                            organizationCategory.setIcon(cursor2.getString(2));
                            categories.add(organizationCategory);
                            cursor2.moveToNext();
                        }
                    }
                    cursor2.close();
                }

                org.setCategories(categories);
            }
        }

        return aux;
    }

    /**
     * COUNT(*) always yields one row, so the result is true exactly when organization_categories
     * holds at least one row.
     */
    public boolean haveOrganizationCategories(){
        boolean aux = false;
        String sql = "SELECT COUNT(*) as mcount FROM organization_categories";
        Cursor cursor = database.query(sql);
        if (cursor != null){
            if (cursor.moveToFirst() && cursor.getInt(0) > 0){
                aux = true;
            }
            cursor.close();
        }
        return aux;
    }


}
