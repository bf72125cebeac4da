/*
 * Retrofit service with four multipart POST endpoints, each resolved against the Retrofit base
 * URL. Each sends the user id as the "fb_id" part and the content as a prebuilt
 * MultipartBody.Part, and audio and text also send a "cstyle" part.
 */
package com.calririo.calririo.volley;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface RetroUploader {
    /**
     * The unnamed part carries its own form name and filename in its headers.
     */
    @Multipart
    @POST("audio")
    Call<ResponseBody> uploadAudio(
            @Part("fb_id") RequestBody user_id,
            @Part("cstyle") RequestBody style,
            @Part MultipartBody.Part audio
    );


    @Multipart
    @POST("picture")
    Call<ResponseBody> uploadPicture(
            @Part("fb_id") RequestBody user_id,
            @Part MultipartBody.Part pic
    );

    @Multipart
    @POST("text")
    Call<ResponseBody> uploadText(
            @Part("fb_id") RequestBody user_id,
            @Part("cstyle") RequestBody style,
            @Part MultipartBody.Part body
    );
    @Multipart
    @POST("video")
    Call<ResponseBody> uploadVideo(
            @Part("fb_id") RequestBody user_id,
            @Part MultipartBody.Part vid
    );
}
