package com.fenlenex.framework.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the maker's framework class of the same name, which no registry serves: writes an
 * object as JSON text with Jackson.
 */
public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String objectToJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONUtils() { }
}
