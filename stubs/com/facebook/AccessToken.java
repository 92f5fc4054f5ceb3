// Stand-in for the Facebook Login SDK's AccessToken, which is a sign-in service: a plain holder.
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
