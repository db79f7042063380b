// A small stand-in for the outside library class AuthenticatorNotAvailableException, written
// for this project from its callers.
package com.informatica.pcsf.authenticationframework;

/**
 * Thrown when no authenticator is available to decide on the credentials.
 */
public class AuthenticatorNotAvailableException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public AuthenticatorNotAvailableException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a cause.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public AuthenticatorNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
