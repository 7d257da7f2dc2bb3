/*
 * Declares the asynchronous Retrofit calls that list events for a language and date range and
 * resolve an event permalink, each answering through its Callback.
 */
package lorrelio.com.appburjassot.interfaces;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import lorrelio.com.appburjassot.models.Events.Events;

/**
 * Interfaz para el servicio de eventos
 */
public interface IEvents {

    @GET("/webservices/events")
    void getEvents(@Query("lang") String lang,@Query("start_date") String start_date,@Query("end_date") String end_date, Callback<Events> callback);

    /**
     * lang and id fill the path segments; the reply comes back as a plain String.
     */
    @GET("/webservices/events/permalink/{lang}/{id}")
    void getEventsPermalink(@Path("lang") String lang, @Path("id") String id, Callback<String> callback);
}
