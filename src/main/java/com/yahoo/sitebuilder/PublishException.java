package com.yahoo.sitebuilder;

/**
 * Checked exception carrying an optional message or cause.
 */
public class PublishException extends Exception {
    public PublishException() {
        super();
    }// end PublishException()

    public PublishException(String message) {
        super(message);
    }// end PublishException()

    public PublishException(Throwable cause) {
        super(cause);
    }// end PublishException()
}// end PublishException
