/*
 * Passes the constant's name to GeneralException; a null constant throws NullPointerException
 * before super runs.
 */
package com.fenlenex.redis.exp;

import com.jhscale.common.exception.GeneralException;

/**
 * Redis业务异常，信息为异常常量名
 */
public class RedisProfessionalException extends GeneralException {

    public RedisProfessionalException(RedisInternational international) {
        super(international.name());
    }
}
