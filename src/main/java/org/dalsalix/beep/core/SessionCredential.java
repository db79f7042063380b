package org.dalsalix.beep.core;

import com.informatica.pcsf.authenticationframework.AuthenticationInfo;

import java.util.Hashtable;

/**
 * What a session knows about who one of its sides is: the credential a SASL
 * profile issued, or the certificates of a TLS session.
 */
public class SessionCredential {

    private Hashtable<String, Object> properties;

    private String credential = null;

    private AuthenticationInfo authenticationInfo = null;

    /**
     * An empty credential.
     */
    public SessionCredential() {
        this(new Hashtable<String, Object>());
    }

    /**
     * @param properties named values such as LOCAL_CERTIFICATE and REMOTE_CERTIFICATE
     */
    public SessionCredential(Hashtable<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * @param credential the credential string issued by an authenticator
     */
    public void setCredential(String credential) {
        this.credential = credential;
    }

    /**
     * @return the credential string, or null
     */
    public String getCredential() {
        return credential;
    }

    /**
     * @param info what the authenticator returned
     */
    public void setAuthenticationInfo(AuthenticationInfo info) {
        authenticationInfo = info;
    }

    /**
     * @return what the authenticator returned, or null
     */
    public AuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    /**
     * @param name a property name such as REMOTE_CERTIFICATE
     * @return its value, or null
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public String toString() {
        return "SessionCredential[credential=" + getCredential() + ", properties="
            + properties.keySet() + "]";
    }
}
