package com.fenlenex.framework.exception;

/**
 * Stand-in for the maker's framework class of the same name, which no registry serves.
 */
public class BusinessException extends CommonException {

    public BusinessException(String message) {
        super(message);
    }
}
