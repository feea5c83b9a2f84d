/*
 * Builds a hash increment entity from Long amounts: each Long is converted to BigDecimal and
 * stored through the inherited setters. The longer constructors chain to the shorter ones before
 * adding expiry and unit.
 */
package com.fenlenex.redis.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.util.CollectionUtils;

@Data
@NoArgsConstructor
public class LongHIncrementEntity extends HIncrementEntity{

    public LongHIncrementEntity(Map<String, Long> kv) {
        // A null or empty map leaves kv null rather than an empty map, so an empty input gives
        // getKv() == null.
        if(!CollectionUtils.isEmpty(kv)){
            Map<String, BigDecimal> skv = new HashMap<>();
            kv.forEach((k,v)->{
                // new BigDecimal(long) unboxes v, so a null value throws NullPointerException.
                skv.put(k,new BigDecimal(v));
            });
            super.setKv(skv);
        }
    }

    public LongHIncrementEntity(Map<String, Long> kv, long timeOut) {
        this(kv);
        super.setTimeOut(timeOut);
    }

    public LongHIncrementEntity(Map<String, Long> kv, long timeOut, TimeUnit timeUnit) {
        this(kv,timeOut);
        super.setTimeUnit(timeUnit);
    }
}
