package lorrelio.com.appburjassot.interfaces;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Query;

import lorrelio.com.appburjassot.models.Polls.PollInfo;
import lorrelio.com.appburjassot.utils.AppUtilites;

/**
 * Servicio de encuestas, contiene un token que debe ser reemplazado por el valor correspondiente
 */
public interface IPolls {

    /**
     * The TOKEN segment in this address must be replaced before it is loaded.
     */
    String endpoint = AppUtilites.getPath() + "/webservices/polls/active/render/TOKEN";

    /**
     * Mixes a query parameter with a form field in a single POST.
     */
    @FormUrlEncoded
    @POST("/webservices/polls/active")
    void getActivePoll(@Query("lang") String lang, @Field("token") String token, Callback<PollInfo> callback);
}
