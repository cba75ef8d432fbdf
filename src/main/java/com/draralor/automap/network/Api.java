/*
 * Builds and caches one Retrofit proxy for AutomapService. The proxy adds the User-Agent header to
 * each request, uses an OkHttp client with CustomInterceptor and a 15-second connect timeout, and
 * maps failures through AutomapErrorHandler. getService creates it on first use and then returns
 * the same instance. deleteService drops it, so the next getService call builds a new one.
 * getServiceForLogin sets a caller-given URL for one getService call and then clears it.
 */
package com.draralor.automap.network;

import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class Api {
    private static AutomapService sAutomapService;
    private static String sTestedServerUrl;
    private static final String LOG_TAG = "Api";

    public static AutomapService getService() {
        if (sAutomapService == null) {
            // Runs once per request, so the User-Agent value is read again for every call rather
            // than fixed when the proxy is built.
            RequestInterceptor interceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("User-Agent", Utils.getUserAgent());
                }
            };
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
            okHttpClient.interceptors().add(new CustomInterceptor());
            // The endpoint is read only while the proxy is built. A new server value reaches
            // requests only after deleteService and a later getService call.
            String currentServer =
                    (sTestedServerUrl == null) ? ProfilePrefs.CURRENT_SERVER : sTestedServerUrl;
            // Request URLs carry the access token as a query parameter, so they are not logged.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setEndpoint(currentServer)
                    .setRequestInterceptor(interceptor)
                    .setErrorHandler(new AutomapErrorHandler())
                    .setClient(new OkClient(okHttpClient))
                    .build();
            sAutomapService = adapter.create(AutomapService.class);
        }
        return sAutomapService;
    }

    public static void deleteService() {
        sAutomapService = null;
    }

    public static AutomapService getServiceForLogin(String url) {
        sTestedServerUrl = url;
        AutomapService service = getService();
        sTestedServerUrl = null;
        return service;
    }

}
