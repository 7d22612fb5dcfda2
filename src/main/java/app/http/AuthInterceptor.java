package app.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {
    private final String mode;
    private String username;
    private String password;

    public AuthInterceptor(String username, String password, String mode) {
        this.username = username;
        this.password = password;
        this.mode = mode;
    }


    /**
     * Mode is matched against AuthConfig.authTypes by position. Index 0 and index 1 select the two
     * branches, so reordering that array changes behavior.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        // Every request starts from a builder whose URL is rebuilt from the original; a null or
        // unmatched mode keeps just that.
        Request.Builder builder = original
                .newBuilder()
                .url(original
                        .url()
                        .newBuilder()
                        .addQueryParameter(username, password)
                        .build());

        if (mode != null && mode.equals(AuthConfig.authTypes[0])) {
            builder.url(original
                    .url()
                    .newBuilder()
                    .build())
                    .addHeader(username, password)
                    .build();
        } else if (mode != null && mode.equals(AuthConfig.authTypes[1])) {
            // The second argument is built as username=password, e.g. sid and 42 give sid=42.
            builder.url(original
                    .url()
                    .newBuilder()
                    .build())
                    .addHeader("Cookie", username + "=" + password)
                    .build();
        }
        Request request = builder.build();
        return chain.proceed(request);
    }
}
