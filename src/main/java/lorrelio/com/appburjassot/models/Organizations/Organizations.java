package lorrelio.com.appburjassot.models.Organizations;

import java.util.ArrayList;

/**
 * Answer of the organizations service: the organizations under "organizations" and the complete
 * category list under "categories".
 */
public class Organizations {
    private ArrayList<Organization> organizations;
    /**
     * Holds each category once. Organizations refer to these only by id.
     */
    private ArrayList<OrganizationCategory> categories;

    public ArrayList<Organization> getOrganizations() {
        return organizations;
    }

    public ArrayList<OrganizationCategory> getCategories() {
        return categories;
    }
}
