/*
 * Holds the result of an authorization call: a state flag, an access token and an accept rule
 * number. The constructor also copies all three into UserPreference, while the setters change only
 * this object.
 */
package ru.lg.seller.models;

import ru.lg.seller.base.UserPreference;

public class AuthInfo {
    private String access_token;
    private boolean state;
    private int accept_rule;

    public AuthInfo(boolean state, String token, int accept_rule) {
        this.state = state;
        this.access_token = token;
        this.accept_rule = accept_rule;

        // Runs on every construction, so each AuthInfo built by the deserializer also updates the
        // stored preferences.
        UserPreference.setAuth(state);
        UserPreference.setAccessToken(token);
        UserPreference.setAccessRules(accept_rule);
    }

    public AuthInfo setToken(String token) {
        this.access_token = token;
        return this;
    }

    public String getToken() {
        return this.access_token;
    }

    public AuthInfo setState(boolean state) {
        this.state = state;
        return this;
    }

    public boolean isState() {
        return this.state;
    }

    public int getAcceptRules() { return this.accept_rule; }

    public void setAcceptRules(int accept_rule) { this.accept_rule = accept_rule; }
}
