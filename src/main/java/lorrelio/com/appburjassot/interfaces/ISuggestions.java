/*
 * Declares one asynchronous Retrofit call that posts a suggestion and answers through its
 * Callback.
 */
package lorrelio.com.appburjassot.interfaces;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Interface para el servicio de Sugerencias
 */
public interface ISuggestions {

    /**
     * Sends the sender's name, email, subject and body along with the user id, salt and language
     * as one form body.
     */
    @FormUrlEncoded
    @POST("/webservices/suggestions")
    void sendSuggestion(@Field("name") String name, @Field("email") String email, @Field("subject") String subject,
                        @Field("body") String body, @Field("id") int user, @Field("salt") String salt, @Field("language") String language, Callback<String> callback);
}
