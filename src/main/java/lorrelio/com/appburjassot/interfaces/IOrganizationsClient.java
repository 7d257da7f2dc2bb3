/*
 * Declares one asynchronous Retrofit GET that fetches Organizations for a language and date range,
 * answering through its Callback.
 */
package lorrelio.com.appburjassot.interfaces;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

import lorrelio.com.appburjassot.models.Organizations.Organizations;

/**
 * Interfaz para el servicio de asociaciones y coperativas
 */
public interface IOrganizationsClient {

    /**
     * The bare android key stays in the path, and lang, start_date and end_date are appended after
     * it.
     */
    @GET("/webservices/organizations?android")
    void getOrganizations(@Query("lang") String lang, @Query("start_date") String start_date,@Query("end_date") String end_date, Callback<Organizations> callback);
}
