package com.fenlenex.framework.exception;

/**
 * Stand-in for the maker's framework class of the same name, which no registry serves: the checked
 * exception that BusinessException and SystemException extend.
 */
public class CommonException extends Exception {

    public CommonException(String message) {
        super(message);
    }
}
