/*
 * Declares the asynchronous Retrofit calls for edicts: listing them by language and date range,
 * fetching a user's categories, resolving a permalink and saving category subscriptions. Each call
 * returns nothing itself and reports its result through the Callback passed last.
 */
package lorrelio.com.appburjassot.interfaces;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import lorrelio.com.appburjassot.models.Edicts.EdictCategories;
import lorrelio.com.appburjassot.models.Edicts.Edicts;

/**
 * Interface para el servicio de Edictos
 */
public interface IEdicts {

    @GET("/webservices/edicts")
    void getEdicts(@Query("lang") String lang, @Query("start_date") String start_date, @Query("end_date") String end_date, Callback<Edicts> callback);

    /**
     * The user id and salt go as form fields in the request body, not in the URL.
     */
    @FormUrlEncoded
    @POST("/webservices/edicts/categories")
    void getCategories(@Field("id") int user, @Field("salt") String salt, Callback<EdictCategories> callback);

    /**
     * Both lang and id are substituted into the path segments rather than sent as query
     * parameters.
     */
    @GET("/webservices/edicts/permalink/{lang}/{id}")
    void getEdictsPermalink(@Path("lang") String lang, @Path("id") String id, Callback<String> callback);

    /**
     * Each map entry becomes one form field, so the caller supplies the field names the server
     * expects.
     */
    @FormUrlEncoded
    @POST("/webservices/edicts/category/subscribe")
    void saveSubscription(@FieldMap Map<String, String> subscriptions, Callback<String> callback);
}
