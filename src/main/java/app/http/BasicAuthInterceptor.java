package app.http;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class BasicAuthInterceptor implements Interceptor {

    private String credentials;

    /**
     * The header value is computed once here; user a with password b in UTF-8 yields Basic YTpi.
     */
    public BasicAuthInterceptor(String user, String password, Charset charset) {
        credentials = Credentials.basic(user, password, charset);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        Request.Builder builder =  request.newBuilder();
        builder.header("Authorization", credentials);
        request = builder.build();
        return chain.proceed(request);
    }
}
