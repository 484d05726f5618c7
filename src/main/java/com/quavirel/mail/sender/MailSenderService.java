package com.quavirel.mail.sender;

import com.quavirel.mail.request.MailSenderRequest;

/**
 * Contract for sending mail; both methods report failure through the boolean result rather than by
 * throwing.
 */
public interface MailSenderService {


    /**
     * 发送邮件
     *
     * @param request 邮件请求
     * @return 是否发送成功
     */
    boolean send(MailSenderRequest request);

    /**
     * 发送HTML邮件
     *
     * @param to      收件人
     * @param subject 主题
     * @param text    正文
     * @return 是否发送成功
     */
    boolean sendHtmlEmail(String to, String subject, String text);
}
