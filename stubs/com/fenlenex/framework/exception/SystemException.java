package com.fenlenex.framework.exception;

/**
 * Stand-in for the maker's framework class of the same name, which no registry serves.
 */
public class SystemException extends CommonException {

    public SystemException(String message) {
        super(message);
    }
}
