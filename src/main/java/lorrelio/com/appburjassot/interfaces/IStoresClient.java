/*
 * Declares one asynchronous Retrofit GET that fetches Stores for a language and date range,
 * answering through its Callback.
 */
package lorrelio.com.appburjassot.interfaces;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

import lorrelio.com.appburjassot.models.Stores.Stores;

/**
 * Interfaz para el servicio de comercios
 */
public interface IStoresClient {

    /**
     * lang, start_date and end_date are appended after the bare android key already in the path.
     */
    @GET("/webservices/stores?android")
    void getStores(@Query("lang") String lang, @Query("start_date") String start_date,@Query("end_date") String end_date, Callback<Stores> callback);
}
