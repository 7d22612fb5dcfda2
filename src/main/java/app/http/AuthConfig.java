package app.http;

import com.brirodor.base.domain.http.interceptors.AuthType;

public class AuthConfig {
    /**
     * Fields are package-private with getters only, so values are set by code in this package or
     * by reflection.
     */
    String label, password, username, paramKey, paramValue, queryName, queryValue, headerName, headerValue;
    boolean enabled, retry, secure, cached, required;
    AuthType type;
    /**
     * Positions matter: AuthInterceptor compares its mode with index 0 and index 1, so entries
     * must keep their order.
     */
    public static String[] authTypes = {"Header", "Cookie", "Query Params"};

    public String getParamKey() {
        return paramKey;
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getHeaderValue() {
        return headerValue;
    }

    public AuthType getType() {
        return type;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public String getQueryName() {
        return queryName;
    }

    public String getQueryValue() {
        return queryValue;
    }

    public String getLabel() {
        return label;
    }

    public String getParamValue() {
        return paramValue;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isRetry() {
        return retry;
    }

    public boolean isCached() {
        return cached;
    }


}
