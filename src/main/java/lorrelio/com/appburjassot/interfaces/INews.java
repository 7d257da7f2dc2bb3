/*
 * Declares the asynchronous Retrofit calls that list news for a language and date range and
 * resolve a news permalink, each answering through its Callback.
 */
package lorrelio.com.appburjassot.interfaces;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import lorrelio.com.appburjassot.models.News.NewsList;

/**
 * Interfaz para el servicio de novedades
 */
public interface INews {

    @GET("/webservices/news")
    void getNews(@Query("lang") String lang,@Query("start_date") String start_date,@Query("end_date") String end_date, Callback<NewsList> callback);

    /**
     * lang and id fill the path segments; the reply comes back as a plain String.
     */
    @GET("/webservices/news/permalink/{lang}/{id}")
    void getNewsPermalink(@Path("lang") String lang, @Path("id") String id, Callback<String> callback);
}
