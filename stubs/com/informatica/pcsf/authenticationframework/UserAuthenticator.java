// A small stand-in for the outside library class UserAuthenticator, written for this
// project from its callers.
package com.informatica.pcsf.authenticationframework;

/**
 * Checks a user's identity, given either a name and password or an earlier issued credential.
 */
public interface UserAuthenticator {

    /**
     * Authenticates a user by name and password.
     *
     * @param namespace the namespace the user belongs to
     * @param userName the user name
     * @param password the password
     * @param responseTimeout the milliseconds the caller will wait, 0 for no limit
     * @return the result, holding the issued credential
     * @throws AuthenticationException if the user is not authenticated
     * @throws AuthenticatorNotAvailableException if no authenticator can decide
     */
    AuthenticationInfo authenticateUser(String namespace, String userName, String password,
            long responseTimeout) throws AuthenticationException, AuthenticatorNotAvailableException;

    /**
     * Authenticates a user by a credential issued earlier.
     *
     * @param credential the credential
     * @param responseTimeout the milliseconds the caller will wait, 0 for no limit
     * @return the result, holding the issued credential
     * @throws AuthenticationException if the credential is not accepted
     * @throws AuthenticatorNotAvailableException if no authenticator can decide
     */
    AuthenticationInfo authenticateCredential(String credential, long responseTimeout)
            throws AuthenticationException, AuthenticatorNotAvailableException;
}
