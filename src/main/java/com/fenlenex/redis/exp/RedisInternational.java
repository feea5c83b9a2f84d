package com.fenlenex.redis.exp;

/**
 * Redis异常信息
 */
public enum RedisInternational {

    锁定信息无效,      //锁事件为空
    锁定执行器无效,    //锁执行器为空
    锁定参数无效,      //锁标识为空
}
