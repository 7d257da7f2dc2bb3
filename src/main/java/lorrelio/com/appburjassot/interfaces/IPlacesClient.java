package lorrelio.com.appburjassot.interfaces;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

import lorrelio.com.appburjassot.models.Places.Places;

/**
 * Interfaz para el servicio de lugares interesantes
 */
public interface IPlacesClient {

    /**
     * Only language is sent; there is no date range here.
     */
    @GET("/webservices/places")
    void getPlaces(@Query("lang") String lang, Callback<Places> callback);
}
