package com.quavirel.mail.config;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 邮件发送账号配置
 *
 */
@AllArgsConstructor
@Data
public class MailProperties {

    /**
     * 通知类邮件账号
     */
    private Account notify;

    /**
     * 营销类邮件账号
     */
    private Account market;

    /**
     * 发件账号
     */
    @AllArgsConstructor
    @Data
    public static class Account {

        /**
         * 发送地址
         */
        private String from;

        /**
         * 发件人昵称
         */
        private String fromPersonal;
    }
}
