/*
 * Sends email verification codes for the bean named "E". Each send makes a six-digit code, passes
 * it to the inherited sendInterview, and, if that succeeds, stores it in Redis for the configured
 * number of minutes. The sendCode overloads create a short id, delegate to sendCodeWithId, and
 * return that id so the stored code can be found again. When a send fails, the code calls
 * SendMessage.sendExpMsg and throws before anything reaches Redis.
 */
package com.fenlenex.redis.service.impl;

import com.fenlenex.framework.core.utils.CodeUtils;
import com.fenlenex.framework.core.utils.KidUtils;
import com.fenlenex.framework.exception.BusinessException;
import com.fenlenex.framework.exception.CommonException;
import com.fenlenex.framework.exception.SystemException;
import com.fenlenex.interviewapi.vo.MsgSendReq;
import com.fenlenex.message.config.EmailConfig;
import com.fenlenex.message.utils.SendMessage;
import com.fenlenex.redis.content.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.logstash.logback.encoder.org.apache.commons.lang.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Service;

@Service("E")
public class EMsgServiceImpl extends AbstractMsgServiceImpl {

    @Autowired
    private EmailConfig emailConfig;

    /**
     * The returned id is the only way back to the stored code, because the Redis key includes it.
     */
    public String sendCode(Integer type, String email) throws CommonException {
        String id = KidUtils.generateShortUuid();
        sendCodeWithId(type, email, id);
        return id;
    }

    public String sendCode(Integer type, String email, String... params) throws CommonException {
        String id = KidUtils.generateShortUuid();
        sendCodeWithId(type, email, id, params);
        return id;
    }

    public boolean sendCodeWithId(Integer type, String email, String id) throws CommonException {

        if (StringUtils.isBlank(email)) {
            throw new BusinessException(ErrorCode.STATUS_E_NON_USER, "邮箱不能为空");
        }

        String key = String.format("%s_%s_%s", "MSG", id, email);
        String code = CodeUtils.getCode6();

        // The code is saved only after a successful send, so a failed delivery leaves nothing in
        // Redis.
        boolean res = sendInterview(type, email, code);
        if (!res) {
            SendMessage.sendExpMsg("10000000000","发送邮件异常");
            throw new SystemException(ErrorCode.STATUS_E_SEND_MESSAGE_CODE, "发送验证码失败!");
        }

        return saveRedis(key, code);
    }

    public boolean sendCodeWithId(Integer type, String email, String id, String... params) throws CommonException {
        if (StringUtils.isBlank(email)) {
            throw new BusinessException(ErrorCode.STATUS_E_NON_USER, "邮箱不能为空");
        }
        String key = String.format("%s_%s_%s", "MSG", id, email);
        String code = CodeUtils.getCode6();
        List<String> paramList = new ArrayList<>();
        paramList.addAll(Arrays.asList(params));
        // The code is added after the caller's params, so it is always the last element passed to
        // sendInterview.
        paramList.add(code);

        boolean res = sendInterview(type, email, paramList);
        if (!res) {
            SendMessage.sendExpMsg("10000000000","发送短信异常");
            throw new SystemException(ErrorCode.STATUS_E_SEND_MESSAGE_CODE, "发送验证码失败!");
        }

        return saveRedis(key, code);
    }

    @Override
    public boolean send(MsgSendReq msgSendReq) {

        return interviewMsgClient.sendEMsg(msgSendReq);
    }

    @Override
    public boolean saveRedis(String key, String code) {
        ValueOperations<String, String> operations = redisTemplate.opsForValue();
        // Writing the same key again replaces the previous code and restarts its expiry.
        operations.set(key, code, emailConfig.getSaveTime(), TimeUnit.MINUTES);
        return true;
    }
}
