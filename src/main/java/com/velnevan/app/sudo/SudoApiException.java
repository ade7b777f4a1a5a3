package com.velnevan.app.sudo;

/**
 * Exception thrown when Sudo API operations fail
 */
public class SudoApiException extends Exception {

    /**
     * Used for locally detected failures such as a missing card.
     */
    public SudoApiException(String message) {
        super(message);
    }

    public SudoApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
