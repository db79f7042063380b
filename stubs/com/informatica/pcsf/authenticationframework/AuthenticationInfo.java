// A small stand-in for the outside library class AuthenticationInfo, written for this
// project from its callers.
package com.informatica.pcsf.authenticationframework;

/**
 * The result of a successful authentication: the credential the authenticator issued.
 */
public class AuthenticationInfo {

    private final String credential;

    /**
     * Creates the result around an issued credential.
     *
     * @param credential the credential issued by the authenticator
     */
    public AuthenticationInfo(String credential) {
        this.credential = credential;
    }

    /**
     * Returns the credential issued by the authenticator.
     *
     * @return the credential
     */
    public String getCredential() {
        return credential;
    }
}
