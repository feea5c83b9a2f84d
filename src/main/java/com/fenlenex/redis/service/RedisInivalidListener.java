/*
 * Contract for handling a Spring Data Redis message with pattern bytes and an extra callback
 * object.
 */
package com.fenlenex.redis.service;

import org.springframework.data.redis.connection.Message;

public interface RedisInivalidListener {

	void onMessage(Message message, byte[] pattern, Object callBack);
	
}
