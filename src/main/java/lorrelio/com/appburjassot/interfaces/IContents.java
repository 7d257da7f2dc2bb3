/*
 * Declares one asynchronous Retrofit GET that fetches Contents for a start and end date,
 * delivering the parsed result or failure to the caller's Callback.
 */
package lorrelio.com.appburjassot.interfaces;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

import lorrelio.com.appburjassot.models.Contents.Contents;

/**
 * Interfaz para el servicio de contenidos
 */
public interface IContents {

    /**
     * The path already holds a bare android query key, so start_date and end_date are appended
     * after it as further query parameters.
     */
    @GET("/webservices/contents?android")
    void getContents(@Query("start_date") String start_date, @Query("end_date") String end_date,
                     Callback<Contents> callback);
}
