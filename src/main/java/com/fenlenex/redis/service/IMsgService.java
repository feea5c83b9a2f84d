/*
 * Declares operations that send a code to a phone number using a MsgTemplateEnum and check a
 * submitted code by phone and id, each declared to throw CommonException.
 */
package com.fenlenex.redis.service;

import com.fenlenex.framework.core.em.MsgTemplateEnum;
import com.fenlenex.framework.core.exception.CommonException;

public interface IMsgService {

    /** 发送short信息*/
    String sendCode(MsgTemplateEnum msgTemplateEnum, String phone) throws CommonException;

    boolean sendCodeWithId(MsgTemplateEnum msgTemplateEnum,String phone, String id) throws CommonException;

    boolean checkCode(String phone, String code,String id)throws CommonException;

}
