/*
 * Holds a single BigDecimal increment with an optional expiry and unit, as a Lombok data object;
 * the Long-based subclass builds it through these constructors.
 */
package com.fenlenex.redis.entity;

import com.fenlenex.framework.entity.JHObject;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SIncrementEntity extends JHObject {

    private BigDecimal val;     //自增值
    private long timeOut=0;     //自增有效时间
    private TimeUnit timeUnit;  //自增有效时间单位

    public SIncrementEntity(BigDecimal val) {
        this.val = val;
    }

    /**
     * Leaves timeUnit null; only the all-args constructor or the setter sets it.
     */
    public SIncrementEntity(BigDecimal val, long timeOut) {
        this.val = val;
        this.timeOut = timeOut;
    }
}
