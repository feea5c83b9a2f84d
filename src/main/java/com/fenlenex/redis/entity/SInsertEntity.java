/*
 * Carries one string write: a key, its value and an optional expiry.
 */
package com.fenlenex.redis.entity;

import com.fenlenex.framework.entity.JHObject;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.concurrent.TimeUnit;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SInsertEntity extends JHObject {

    private String key;                     //key
    private Object val;                     //值
    /**
     * Stays 0 unless a setter or the three- or four-argument constructor sets it; timeUnit stays
     * null under both short constructors.
     */
    private long timeOut=0;                 //有效时间
    private TimeUnit timeUnit;              //时间单位

    public SInsertEntity(String key, Object val) {
        this.key = key;
        this.val = val;
    }

    public SInsertEntity(String key, Object val, long timeOut) {
        this.key = key;
        this.val = val;
        this.timeOut = timeOut;
    }
}
