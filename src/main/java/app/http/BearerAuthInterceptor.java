package app.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class BearerAuthInterceptor implements Interceptor {

    private final String token;
    private final String scheme;

    public BearerAuthInterceptor(String token, String scheme) {
        this.token = token;

        this.scheme = scheme;
    }


    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        Request.Builder builder =  request.newBuilder();
        // The value is scheme, one space, then token; scheme Bearer with token abc gives Bearer
        // abc.
        builder.addHeader("Authorization", scheme+ " " + token);
        request = builder.build();

        return chain.proceed(request);
    }
}
