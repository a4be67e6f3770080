package com.prisanex.utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {

    private static final OkHttpClient client = new OkHttpClient();

    // POSTs the body and returns the reply text, or "" when the request fails.
    public static String postRequest(String url, RequestBody body) {
        try {
            Request request = new Request.Builder().url(url).post(body).build();
            try (Response response = client.newCall(request).execute()) {
                return response.body().string();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
