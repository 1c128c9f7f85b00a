/*
 * Builds an ApiInterface implementation from RetrofitClient using the mutable static BASE_URL.
 */
package com.velrirel.drip.mservice;

public class VelrirelApi {
    public static String BASE_URL = "http://203.0.113.10:8080/api/v1/";
    public static ApiInterface getRetroService() {
        return RetrofitClient.getClient(BASE_URL).create(ApiInterface.class);
    }
}
