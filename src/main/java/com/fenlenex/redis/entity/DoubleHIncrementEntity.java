/*
 * Hash increment entity built from Double deltas: its constructors convert them to BigDecimal for
 * HIncrementEntity, and the longer ones chain to add a timeout, then a unit.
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
public class DoubleHIncrementEntity extends HIncrementEntity{

    public DoubleHIncrementEntity(Map<String, Double> kv) {
        if(!CollectionUtils.isEmpty(kv)){
            Map<String, BigDecimal> skv = new HashMap<>();
            kv.forEach((k,v)->{
                // new BigDecimal(double) keeps the exact binary value, so 0.5 stays 0.5 but 0.1
                // gains many digits; a null value throws on unboxing.
                skv.put(k,new BigDecimal(v));
            });
            super.setKv(skv);
        }
    }

    public DoubleHIncrementEntity(Map<String, Double> kv, long timeOut) {
        this(kv);
        super.setTimeOut(timeOut);
    }

    public DoubleHIncrementEntity(Map<String, Double> kv, long timeOut, TimeUnit timeUnit) {
        this(kv,timeOut);
        super.setTimeUnit(timeUnit);
    }
}
