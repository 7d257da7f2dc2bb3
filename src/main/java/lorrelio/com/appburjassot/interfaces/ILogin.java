/*
 * Declares the asynchronous Retrofit calls for user accounts: login, existence check, profile read
 * and update, registration, logout, push token registration, password reset and account deletion.
 * Calls made for a known user identify it by its numeric id and a salt string. Every method
 * answers through a Callback of String.
 */
package lorrelio.com.appburjassot.interfaces;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.mime.TypedFile;

/**
 * Each method is asynchronous and returns nothing itself.
 */
public interface ILogin {

    /**
     * Sends the credentials together with the device token, device id, platform, app version and
     * language in one form body.
     */
    @FormUrlEncoded
    @POST("/webservices/login")
    void login(@Field("username") String username, @Field("password") String password, @Field("token") String token,
               @Field("id_device") String id_device, @Field("platform") String platform, @Field("version") String appVersionCode, @Field("language") String language, Callback<String> callback);

    @FormUrlEncoded
    @POST("/webservices/user/exists")
    void checkUserExistence(@Field("username") String username, @Field("password") String password, Callback<String> callback);

    /**
     * The int id is written as its decimal text in the form field.
     */
    @FormUrlEncoded
    @POST("/webservices/user/profile/get")
    void getUserProfile(@Field("id") int id, @Field("salt") String salt, Callback<String> callback);

    /**
     * Profile fields travel as separate text parts from the map, and the image is sent in a part
     * named avatar.
     */
    @Multipart
    @POST("/webservices/user/profile/update")
    void saveProfile(@PartMap Map<String, String> userField, @Part("avatar") TypedFile image, Callback<String> callback);

    /**
     * Uses the same part layout as saveProfile, with fields from the map and the image under
     * avatar, but posts to the registration endpoint.
     */
    @Multipart
    @POST("/webservices/register")
    void registerUser(@PartMap Map<String, String> userField, @Part("avatar") TypedFile image, Callback<String> callback);

    /**
     * The device token is sent along with the id and salt.
     */
    @FormUrlEncoded
    @POST("/webservices/logout")
    void logout(@Field("id") int id, @Field("salt") String salt, @Field("token") String token, Callback<String> callback);

    /**
     * Carries the same device fields as login plus the numeric user id, but no username or
     * password.
     */
    @FormUrlEncoded
    @POST("/webservices/login/token")
    void sendTokenToServer(@Field("token") String token, @Field("id_device") String id_device, @Field("platform") String platform,
                           @Field("version") String appVersionCode, @Field("language") String language, @Field("user") int user, Callback<String> callback);


    @FormUrlEncoded
    @POST("/webservices/user/profile/password_reset")
    void resetPassword(@Field("email") String email, Callback<String> callback);

    /**
     * The email is sent together with the id and salt.
     */
    @FormUrlEncoded
    @POST("/webservices/user/delete-account")
    void deleteAccount(@Field("id") int id, @Field("salt") String salt, @Field("email") String email, Callback<String> callback);
}
