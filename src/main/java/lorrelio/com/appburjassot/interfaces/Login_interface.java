/*
 * Declares asynchronous Retrofit calls to PHP endpoints at the server root: update checks, session
 * token and session setup, password recovery, login, mail sending, preference saving and incidence
 * upload. Every reply comes back as a String through the Callback.
 */
package lorrelio.com.appburjassot.interfaces;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Each method returns nothing itself and reports through its Callback.
 */
public interface Login_interface {

    /**
     * All four values go as query parameters, and the three ints are written as decimal text.
     */
    @GET("/APP_check_updates.php")
    void checkUpdates(@Query("section") String section, @Query("id") int id, @Query("language") int language, @Query("APP_id") int APP_id, Callback<String> callback);

    /**
     * Declares no parameters, so the request carries no fields.
     */
    @POST("/APP_set_session_form.php")
    void get_session_token(Callback<String> callback);


    /**
     * Posts the token together with the email as form fields.
     */
    @FormUrlEncoded
    @POST("/APP_check_forgot_android.php")
    void forgot_password(@Field("token") String token, @Field("email") String email, Callback<String> callback);


    /**
     * Each map entry becomes one form field named by its key.
     */
    @FormUrlEncoded
    @POST("/APP_check_login_android.php")
    void check_login(@FieldMap Map<String, String> map, Callback<String> callback);


    @FormUrlEncoded
    @POST("/APP_send_mail.php")
    void send_mail(@Field("nombre") String nombre, @Field("email") String email, @Field("sugerencia") String sugerencia, Callback<String> callback);


    /**
     * Each map entry becomes one form field, so the caller chooses the field names.
     */
    @FormUrlEncoded
    @POST("/APP_preferencias_save_android.php")
    void save_user(@FieldMap Map<String, String> value, Callback<String> callback);


    /**
     * The token, userapp_app and userapp_id values are sent as query parameters on a GET.
     */
    @GET("/APP_set_user_session.php")
    void set_session(@Query("token") String token, @Query("userapp_app") String aplicaciones, @Query("userapp_id") String id, Callback<String> callback);



    /**
     * Map entries go as separate text parts, and the file is sent in a part named archivo.
     */
    @Multipart
    @POST("/APP_incidencia_save_android.php")
    void save_incidence(@PartMap Map<String, String> valores, @Part("archivo") TypedFile file, Callback<String> callback);

}
