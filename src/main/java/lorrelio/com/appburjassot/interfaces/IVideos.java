package lorrelio.com.appburjassot.interfaces;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

import lorrelio.com.appburjassot.models.Videos.Videos;

/**
 * Interfaz para el servicio de videos (En la version actual, los videos son cargados desde un canal de Youtube)
 */
public interface IVideos {

    /**
     * This base address differs from the one the other services use.
     */
    String endpoint = "https://www.googleapis.com/youtube/v3";

    /**
     * The fields filter is already percent-encoded; pageToken moves through result pages, and a
     * null value drops it.
     */
    @GET("/playlistItems?part=snippet&fields=eventId%2Citems(id%2Csnippet%2Cstatus)%2CnextPageToken%2CpageInfo%2CprevPageToken%2CtokenPagination")
    void getUploadedVideos(@Query("key") String key, @Query("playlistId") String playlistid, @Query("maxResults") String max_results, @Query("pageToken") String token, Callback<Videos> callback);

}
