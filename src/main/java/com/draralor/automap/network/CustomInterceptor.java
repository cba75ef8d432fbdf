package com.draralor.automap.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * On a 403, refreshes the token and repeats the request with the new token in the URL.
 */
public class CustomInterceptor implements Interceptor  {

    // Retry attempts with a refreshed token, counted per request path after a 403 response.
    private static ConcurrentMap<String, AtomicInteger> counters = new ConcurrentHashMap<>();

    // Maximum number of attempts implement requests.
    private static final int MAX_REQUESTS_COUNT = 3;

    // Path of the login request, which is never retried.
    public static final CharSequence LOGIN_URL_PART = "/token/auth";

    private static final String LOG_TAG = "CustomInterceptor";

    /**
     * Login is never retried; other paths are retried while their 403 count stays within
     * MAX_REQUESTS_COUNT.
     */
    @Override
    public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = chain.proceed(request);

        if(response.code() == 403) {

            if (!request.url().getPath().equals(LOGIN_URL_PART)) {

                int requestsCount = 0;

                // First 403 on a path stores 0; later ones increment, so the value is how many
                // earlier 403s that path has had. putIfAbsent stores it in one step.
                AtomicInteger count = new AtomicInteger();
                count.set(0);
                AtomicInteger earlier = counters.putIfAbsent(request.url().getPath(), count);
                if (earlier != null) {
                    requestsCount = earlier.incrementAndGet();
                }

                // Need refresh token and make the same request but with new token.
                if (requestsCount <= MAX_REQUESTS_COUNT) {

                    // Any failure during refresh or retry is swallowed and the original 403
                    // response is returned.
                    try {
                        TokenManager.refreshToken(false);

                        URL oldUrl = request.url();
                        URL newUrl = buildNewUrl(oldUrl, TokenManager.getToken().getValue());

                        Request newRequest = request.newBuilder().url(newUrl).build();

                        Response retried = chain.proceed(newRequest);
                        // The 403 answer is replaced, so its body is closed to release its connection.
                        response.body().close();
                        response = retried;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // A 200 clears the path's count; other non-403 codes leave it.
            if(response.code() == 200 && counters.containsKey(request.url().getPath())) {
                counters.remove(request.url().getPath());
            }
        }

        return response;
    }

    /**
     * Method build new form of URL, but already with new generated token.
     *
     * @param oldUrl  Old form of URL.
     * @param newToken New token value.
     * @return Form of URL that already configured with new token value.
     */
    private URL buildNewUrl(URL oldUrl, String newToken) throws MalformedURLException {

        // Rebuilds the URL by hand, keeping scheme, host, explicit port, path and query order.
        StringBuilder newUrl = new StringBuilder();

        newUrl.append(oldUrl.getProtocol()).append("://");
        newUrl.append(oldUrl.getHost());

        if(oldUrl.getPort() > -1){
            newUrl.append(":").append(Integer.toString(oldUrl.getPort()));
        }

        newUrl.append(oldUrl.getPath());
        newUrl.append("?");

        // Assumes the URL has a query string; getQuery() returns null otherwise.
        String[] queryParts = oldUrl.getQuery().split("&");
        int count = 0;

        for (String queryPart : queryParts) {

            if(count > 0){
                newUrl.append("&");
            }

            String[] valueParts = queryPart.split("=");

            // Only a parameter named exactly "token" is replaced; all others are copied as they
            // are.
            if(valueParts[0] != null && valueParts[0].equals("token")){
                newUrl.append("token=").append(newToken);
            } else {
                newUrl.append(queryPart);
            }

            count++;
        }

        return new URL(newUrl.toString());
    }
}
