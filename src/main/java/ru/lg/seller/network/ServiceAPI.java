/*
 * Retrofit interface declaring three GET endpoints: password login, token login and the news list.
 */
package ru.lg.seller.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.lg.seller.models.AuthInfo;
import ru.lg.seller.models.NewsList;

interface ServiceAPI {

    /**
     * The leading slash makes Retrofit resolve the path from the host root, so the base URL's path
     * is replaced rather than appended to.
     */
    @GET("/api/v1/user/auth/pass.json")
    Call<AuthInfo> UserAuthPassword(
            @Query("login") String login,
            @Query("pass") String password,
            @Query("typeId") int typeId);

    @GET("/api/v1/user/auth/token.json")
    Call<AuthInfo> UserAuthToken(
            @Query("access_token") String token,
            @Query("typeId") int typeId);

    @GET("/api/v1/news/list.json")
    Call<NewsList> GetNewsList();
}
