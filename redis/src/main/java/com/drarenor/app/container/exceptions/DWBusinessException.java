package com.drarenor.app.container.exceptions;

/**
 * Checked exception for business rule failures, such as a key prefix that cannot be resolved.
 */
public class DWBusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DWBusinessException(String message) {
        super(message);
    }
}
