/*
 * Holds login credentials, the processing host and its trust flag, an instance name parsed from
 * the email, and the latest auth result, and is Serializable so a session can be stored or passed
 * along. assignFrom copies every field from another instance, and clear resets them all.
 */
package com.galvevik.sdk;

import com.galvevik.sdk.entities.APIAuthResult;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

final class SessionData implements Serializable {

    private static final long serialVersionUID = 8273506042331361426L;

    private String email;
    private String password;
    private String processing;
    private String instance;
    private boolean isHostTrusted;
    private APIAuthResult authResult;

    void clear() {
        email = null;
        password = null;
        processing = null;
        instance = null;
        isHostTrusted = false;
        authResult = null;
    }

    /**
     * Assigns field references, so the auth result object is shared with sd rather than
     * duplicated; it returns this so calls can be chained.
     */
    SessionData assignFrom(SessionData sd) {
        this.email = sd.email;
        this.password = sd.password;
        this.processing = sd.processing;
        this.instance = sd.instance;
        this.isHostTrusted = sd.isHostTrusted;
        this.authResult = sd.authResult;

        return this;
    }

    void setEmail(String email) {
        this.email = email;
        // For example, "user:shop" gives email "user" and instance "shop", while "a:b:c" keeps
        // only "b" as the instance. Without a colon the instance becomes null, so each call
        // overwrites any earlier instance.
        if (this.email != null && this.email.contains(":")) {
            // keep trailing empty parts so "user:" yields an empty instance
            String[] emailparts = this.email.split(":", -1);
            this.email = emailparts[0];
            this.instance = emailparts[1];
        } else
            this.instance = null;
    }

    String getEmail() {
        return email;
    }

    void setPassword(String password) {
        this.password = password;
    }

    String getPassword() {
        return password;
    }

    void setProcessing(String processing, boolean isHostTrusted) {
        this.processing = processing;
        this.isHostTrusted = isHostTrusted;
    }

    String getProcessing() {
        return processing;
    }

    boolean hasAccountData() {
        // An email of ":x" leaves email empty after setEmail, so this returns false.
        return this.email != null && this.email.length() > 0
                && this.password != null && this.password.length() > 0;
    }

    APIAuthResult getAuthResult() {
        return authResult;
    }

    void setAuthResult(APIAuthResult authResult) {
        this.authResult = authResult;
    }

    boolean isHostTrusted() {
        // The stored flag counts only when a processing host is set, so setProcessing(null, true)
        // still yields false.
        return StringUtils.isNotEmpty(this.processing) && isHostTrusted;
    }

    String getInstance() {
        return instance;
    }
}
