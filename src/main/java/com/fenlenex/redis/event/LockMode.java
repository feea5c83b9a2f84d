/*
 * Names a lock by a sign, which keeps its fixed default unless the all-args constructor or setter
 * replaces it, and a key.
 */
package com.fenlenex.redis.event;

import com.jhscale.common.model.inter.JSONModel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LockMode implements JSONModel {

    private String lockSign = "JH-LOCKE-SIGN";
    private String lockKey;
    public LockMode(String lockKey) {
        this.lockKey = lockKey;
    }

    /**
     * Joins sign and key with two dashes; lockKey "order1" gives "JH-LOCKE-SIGN--order1", and a
     * null key prints "null".
     */
    public String lockInfo(){
        return String.format("%s--%s",lockSign,lockKey);
    }
}
