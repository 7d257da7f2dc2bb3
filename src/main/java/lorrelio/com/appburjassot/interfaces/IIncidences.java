/*
 * Declares the asynchronous Retrofit calls for incidences: fetching categories by language,
 * uploading a user image, creating a new incidence and sending a user message. Each result arrives
 * through the Callback.
 */
package lorrelio.com.appburjassot.interfaces;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Interfaz para el servicio de incidencias
 */
public interface IIncidences {

    @GET("/webservices/incidences/categories")
    void getIncidenceCategories(@Query("lang") String lang, Callback<String> callback);


    /**
     * Multipart request: each map entry is sent as its own text part, and the file goes in a part
     * named image.
     */
    @Multipart
    @POST("/webservices/incidences/user_image")
    void sendUserImage(@PartMap Map<String, String> values, @Part("image") TypedFile image, Callback<String> callback);

    /**
     * Same part layout as sendUserImage, with text parts from the map and the file under image,
     * but posted to the endpoint that creates an incidence.
     */
    @Multipart
    @POST("/webservices/incidences/new")
    void sendIncidenceToWebservice(@PartMap Map<String, String> values, @Part("image") TypedFile image, Callback<String> callback);

    /**
     * Sends only the text parts from the map, with no image part.
     */
    @Multipart
    @POST("/webservices/incidences/user_message")
    void sendUserMessage(@PartMap Map<String, String> values, Callback<String> callback);
}
