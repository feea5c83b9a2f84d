/*
 * Holds a map of field names to BigDecimal increment amounts plus an optional expiry, as a Lombok
 * data object with getters, setters and constructors.
 */
package com.fenlenex.redis.entity;

import com.fenlenex.framework.entity.JHObject;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HIncrementEntity extends JHObject {

    private Map<String,BigDecimal> kv;          //键值
    private long timeOut=0;                     //时间
    private TimeUnit timeUnit;                  //时间单位

    public HIncrementEntity(Map<String, BigDecimal> kv) {
        this.kv = kv;
    }

    /**
     * Sets only the amount, so timeUnit stays null until the all-args constructor or setTimeUnit
     * supplies one.
     */
    public HIncrementEntity(Map<String, BigDecimal> kv, long timeOut) {
        this.kv = kv;
        this.timeOut = timeOut;
    }
}
