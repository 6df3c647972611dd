/*
 * Serializes processing of a single payment document across servers using a Redis key built from
 * company and document number. lock() creates the key only if it is absent and gives it a
 * 15-minute expiry; unlock() deletes it. Callers pair the two calls around the work they guard.
 */
package com.sytenix.ap.services;

import cn.cerc.db.redis.JedisFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class TranAPLocker {
    private static final Logger log = LoggerFactory.getLogger(TranAPLocker.class);
    private final String corpNo;
    private final String tbNo;
    private final String lockKey;

    public TranAPLocker(String corpNo, String tbNo) {
        this.corpNo = corpNo;
        this.tbNo = tbNo;
        // For example, company C1 and document P001 give the key payAP:C1:P001.
        this.lockKey = String.join(":", "payAP", corpNo, tbNo);
    }

    public boolean lock() {
        try (Jedis redis = JedisFactory.getJedis()) {
            // SETNX returns 0 when the key already exists, which means another holder has the
            // document.
            Long lock = redis.setnx(lockKey, "lock");
            if (lock == 0) {
                log.warn("{} 付款单 {} 正在处理中 {}, ", corpNo, tbNo, lockKey);
                return false;
            }
            // The 900-second expiry lets an unreleased lock lapse on its own.
            redis.expire(lockKey, 15 * 60);
        }
        log.warn("{} 付款单 {} 允许提交，添加分布式锁 {} 15分钟", corpNo, tbNo, lockKey);
        return true;
    }

    public void unlock() {
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(lockKey);
        }
        log.warn("{} 付款单 {} 提交成功，释放分布式锁 {}", corpNo, tbNo, lockKey);
    }

}
