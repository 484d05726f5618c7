package com.quavirel.mail.exception;

/**
 * @desc 邮件发送异常类
 *
 */
public class MailSenderException extends RuntimeException {
    /**
     * @desc 构造函数
     *
     * @param message 异常信息
     */
    public MailSenderException(String message) {
        // Unchecked, so callers need not declare it; only a message is kept.
        super(message);
    }
}
