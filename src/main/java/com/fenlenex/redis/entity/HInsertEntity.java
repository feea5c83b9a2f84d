/*
 * Carries a first-level key, a map of second-level keys to values, and an optional expiry with its
 * unit, as a Lombok data object with getters, setters, equals and constructors.
 */
package com.fenlenex.redis.entity;

import com.fenlenex.framework.entity.JHObject;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;
import java.util.concurrent.TimeUnit;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HInsertEntity extends JHObject {

    private String key1;                    //一级key
    private Map<String,Object> key2Vals;    //二级key
    /**
     * Stays 0 unless a constructor or setter gives another value.
     */
    private long timeOut=0;                 //有效时间
    private TimeUnit timeUnit;              //时间单位

    public HInsertEntity(String key1, Map<String, Object> key2Vals) {
        this.key1 = key1;
        this.key2Vals = key2Vals;
    }

    /**
     * Sets an expiry without a unit, so timeUnit stays null until set.
     */
    public HInsertEntity(String key1, Map<String, Object> key2Vals, long timeOut) {
        this.key1 = key1;
        this.key2Vals = key2Vals;
        this.timeOut = timeOut;
    }
}
