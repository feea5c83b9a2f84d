package com.jhscale.common.exception;

/**
 * Stand-in for the maker's common class of the same name, which no registry serves: the checked
 * exception that lock handlers declare, with its message as getMsg().
 */
public class GeneralException extends Exception {

    public GeneralException(String msg) {
        super(msg);
    }

    public String getMsg() {
        return getMessage();
    }
}
