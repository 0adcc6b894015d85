/*
 * Holds connection and login settings for a reader as a fluent bean. Each setter stores its value
 * and returns this, so calls can be chained. equals and hashCode cover all five fields, so two
 * instances with the same values act as the same key.
 */
package com.galvevik.sdk.hardware.reader.ttk;

import com.galvevik.sdk.hardware.reader.ISettings;

public class Settings implements ISettings {
    private String posID;
    private String email;
    private String password;
    /**
     * Host and port default to the loopback address and 43888 until setHost or setPort is called.
     */
    private String host = "127.0.0.1";
    private int port = 43888;

    public String getPosID() {
        return posID;
    }

    public Settings setPosID(String posID) {
        this.posID = posID;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public Settings setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Settings setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getHost() {
        return host;
    }

    public Settings setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public Settings setPort(int port) {
        this.port = port;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this) {
            return true;
        } else if (obj instanceof Settings) {
            Settings s = (Settings) obj;
            // Each string field is compared null-safely: two nulls match, but a null and a
            // non-null do not; port is compared by value.
            return (this.posID == null ? s.posID == null : this.posID.equals(s.posID))
                    && (this.email == null ? s.email == null : this.email.equals(s.email))
                    && (this.password == null ? s.password == null : this.password.equals(s.password))
                    && s.port == this.port
                    && (this.host == null ? s.host == null : this.host.equals(s.host));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Concatenates all five fields into one string, with null fields written as "null", so
        // equal instances always give equal hashes; e.g. posID "1" with email and password null
        // and default port and host gives "1nullnull43888127.0.0.1".
        return String.valueOf(this.posID + this.email + this.password + this.port + this.host).hashCode();
    }


}
