/*
 * Declares the Retrofit GET endpoints the app calls. The SMS status call takes a caller-built URL,
 * and the group and unit calls fill userId and groupId into paths.
 */
package com.velrirel.drip.mservice;

import com.velrirel.drip.mservice.response.ResGroupDetails;
import com.velrirel.drip.mservice.response.ResReceiveSms;
import com.velrirel.drip.mservice.response.ResUnitDetails;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface ApiInterface {

    /**
     * Retrofit resolves the passed URL against the client's base URL when it is relative.
     */
    @GET
    Call<ResReceiveSms> getSendReceiveSms(@Url String smsStatus);
    @GET("controller/user/{userId}/cluster")
    Call<ResGroupDetails> getGroupList(@Path("userId") String userId);

    @GET("user/{userId}/cluster/{groupId}/controller")
    Call<ResUnitDetails> getUnitDetails(@Path("userId") String userId, @Path("groupId") String groupId);
}
