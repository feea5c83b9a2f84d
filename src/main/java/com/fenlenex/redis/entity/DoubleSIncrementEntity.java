/*
 * String increment entity taking a Double delta, which each constructor converts with new
 * BigDecimal(double), keeping its exact binary value; a null Double throws NullPointerException.
 */
package com.fenlenex.redis.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

@Data
@NoArgsConstructor
public class DoubleSIncrementEntity extends SIncrementEntity{

    public DoubleSIncrementEntity(Double val) {
        super(new BigDecimal(val));
    }

    public DoubleSIncrementEntity(Double val, long timeOut) {
        super(new BigDecimal(val), timeOut);
    }

    public DoubleSIncrementEntity(Double val, long timeOut, TimeUnit timeUnit) {
        super(new BigDecimal(val), timeOut, timeUnit);
    }
}
