package com.yahoo.sitebuilder;

/**
 * Checked exception carrying an optional message and no cause.
 */
public class PublishException extends Exception {
    public PublishException() {
        super();
    }// end PublishException()

    public PublishException(String message) {
        super(message);
    }// end PublishException()
}// end PublishException
