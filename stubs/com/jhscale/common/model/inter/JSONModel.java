package com.jhscale.common.model.inter;

import com.fenlenex.framework.utils.JSONUtils;

/**
 * Stand-in for the maker's common interface of the same name, which no registry serves: a model
 * that writes itself as JSON text.
 */
public interface JSONModel {

    default String toJSON() {
        return JSONUtils.objectToJson(this);
    }
}
