/*
 * Retrofit interface with one form-encoded POST that sends the given fields. It returns the
 * experiment data as a raw JsonElement inside BaseModel, so each caller parses the experiments
 * itself.
 */
package com.rennorel.android.robust.http;

import com.google.gson.JsonElement;
import com.rennorel.android.core.http.BaseModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The remote-config (AB experiment) service. The path is relative to the Robust host, which
 * already ends with the service's own prefix. data is one JSON object per experiment name,
 * each holding that experiment's fields.
 */
public interface RobustHttpService {

    @FormUrlEncoded
    @POST("experiment/fetchData")
    Call<BaseModel<JsonElement>> fetchRobustData(@FieldMap Map<String, String> fields);
}
