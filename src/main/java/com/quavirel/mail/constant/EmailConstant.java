package com.quavirel.mail.constant;

/**
 *邮件常量类
 */
public interface EmailConstant {

    /**
     * 营销邮件每次最大发送量
     */
    int MARKET_MAX_SEND_COUNT = 2;

    /**
     * 缓存邮件已发送条数的KEY
     */
    String EMAIL_CACHE_SEND_COUNT_KEY = "email:send:count";

}
