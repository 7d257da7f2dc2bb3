/*
 * Declares the asynchronous Retrofit calls for notifications and incidences: deleting an
 * incidence, listing notifications for a date range with or without a logged-in user, and listing
 * a user's incidences. List results arrive already parsed into Notification or Incidence objects.
 */
package lorrelio.com.appburjassot.interfaces;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import lorrelio.com.appburjassot.models.Incidence.Incidence;
import lorrelio.com.appburjassot.models.Notification.Notification;

/**
 * Each method is asynchronous and reports through its Callback.
 */
public interface INotificationClient {

    /**
     * Deletion is a GET, with the incidence id in the path and user_id and lang as query
     * parameters.
     */
    @GET("/webservices/incidences/delete/{id}")
    void deleteIncidence(@Path("id") String incidence, @Query("user_id") String user_id, @Query("lang") String lang, Callback<String> callback);

    /**
     * Anonymous variant: only the date range is posted.
     */
    @FormUrlEncoded
    @POST("/webservices/notifications")
    void getNotifications(@Field("start_date") String start_date, @Field("end_date") String end_date, Callback<List<Notification>> callback);

    /**
     * Posts to the same endpoint as getNotifications, adding the user id and salt to the date
     * range.
     */
    @FormUrlEncoded
    @POST("/webservices/notifications")
    void getNotificationsForLoggedInUser(@Field("id") int user, @Field("salt") String salt, @Field("start_date") String start_date, @Field("end_date") String end_date, Callback<List<Notification>> callback);

    /**
     * The user is identified by id and salt, and the language is sent as a form field, not a query
     * parameter.
     */
    @FormUrlEncoded
    @POST("/webservices/incidences")
    void getIncidences(@Field("id") int user, @Field("salt") String salt, @Field("lang") String lang, Callback<List<Incidence>> callback);
}
