/*
 * Shared groundwork for mail senders: check validates a request and addHeaders copies optional
 * header fields onto an existing MimeMessage. check stops at the first problem and throws
 * MailSenderException, in a fixed order: an empty To list, then malformed To, Cc and Bcc
 * addresses, then a null market flag, then a null HTML flag. Neither method sends mail or keeps
 * state, so both can be called from any subclass instance.
 */
package com.quavirel.mail.sender;

import com.quavirel.mail.exception.MailSenderException;
import com.quavirel.mail.request.MailSenderRequest;
import com.quavirel.mail.util.EmailValidateUtil;

import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 邮件发送服务的公共部分：参数检测与Header设置
 *
 */
public abstract class AbstractMailSenderService implements MailSenderService {

    /**
     * 检测参数内容是否合规
     *
     * @param request 邮件请求
     */
    protected void check(MailSenderRequest request) {
        // A null or empty To list is rejected here, while Cc and Bcc may be absent because
        // checkEmail returns early for null or empty lists.
        if (CollectionUtils.isEmpty(request.getTo())) {
            throw new MailSenderException("收件人不能为空");
        }
        checkEmail(request.getTo(), "收件人");
        checkEmail(request.getCc(), "抄送人");
        checkEmail(request.getBcc(), "密送人");
        if (request.getIsMarket() == null) {
            throw new MailSenderException("是否营销邮件不能为空");
        }
        if (request.getIsHtml() == null) {
            throw new MailSenderException("是否HTML邮件不能为空");
        }
    }

    /**
     * Throws on the first address EmailValidateUtil rejects, naming the field by label; if the
     * second entry of a three-entry list fails, the third is never checked.
     */
    private void checkEmail(List<String> emails, String label) {
        if (CollectionUtils.isEmpty(emails)) {
            return;
        }
        for (String email : emails) {
            if (EmailValidateUtil.isNotEmail(email)) {
                throw new MailSenderException(label + "邮箱格式不正确：" + email);
            }
        }
    }

    /**
     * 加入Header内容：回复地址、密送人、发送时间，均在有值时设置
     *
     * @param request 邮件请求
     * @param message 邮件
     */
    protected void addHeaders(MailSenderRequest request, MimeMessage message) throws MessagingException {
        // hasText skips null, empty and whitespace-only values; InternetAddress.parse accepts a
        // comma-separated list, so replyTo may hold several addresses.
        if (StringUtils.hasText(request.getReplyTo())) {
            message.setReplyTo(InternetAddress.parse(request.getReplyTo()));
        }
        if (!CollectionUtils.isEmpty(request.getBcc())) {
            // Joining with commas lets one parse call yield every Bcc address, so two entries
            // become one string and then two InternetAddress objects.
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(String.join(",", request.getBcc())));
        }
        if (request.getSendDate() != null) {
            // LocalDateTime carries no zone, so it is read in the JVM default zone; the same
            // wall-clock value becomes different instants on hosts set to different zones.
            message.setSentDate(Date.from(request.getSendDate().atZone(ZoneId.systemDefault()).toInstant()));
        }
    }
}
