/*
 * Sends mail through Spring's JavaMailSender, choosing the sender, the from-account and the Redis
 * send counting by whether a request is marketing or notification. send validates the request and,
 * for marketing mail, drops recipients that have hit the daily cap using a Redis Lua script. It
 * then builds a multipart MimeMessage with headers, from, to, cc, attachments, subject and body,
 * and sends it. After a successful marketing send, a second script under the same Redis key
 * updates the counts of the remaining recipients. sendHtmlEmail wraps a single address into a
 * notification request and hands it to send.
 */
package com.quavirel.mail.sender.impl;

import cn.hutool.core.date.LocalDateTimeUtil;
import cn.hutool.core.util.StrUtil;

import com.quavirel.mail.attachment.Attachment;
import com.quavirel.mail.attachment.FileAttachment;
import com.quavirel.mail.attachment.UrlAttachment;
import com.quavirel.mail.config.MailProperties;
import com.quavirel.mail.constant.EmailConstant;
import com.quavirel.mail.enums.MailTypeEnum;
import com.quavirel.mail.exception.MailSenderException;
import com.quavirel.mail.request.MailSenderRequest;
import com.quavirel.mail.sender.AbstractMailSenderService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.FileUrlResource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scripting.support.ResourceScriptSource;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class SpringMailSenderServiceImpl extends AbstractMailSenderService {

    private static final Logger log = LoggerFactory.getLogger(SpringMailSenderServiceImpl.class);

    /**
     * Senders keyed by MailTypeEnum type value; send looks one up per request, so the map needs an
     * entry for both the market and the notify type.
     */
    private final Map<Integer, JavaMailSender> javaMailSenderMap;

    private final MailProperties mailProperties;

    private final StringRedisTemplate redisTemplate;


    /**
     * Both scripts are loaded once from the classpath in the constructor and reused on every send;
     * the check script yields a String and the batch-add script a Long.
     */
    private final DefaultRedisScript<String> checkEmailSendCountScript;

    private final DefaultRedisScript<Long> batchAddEmailSendCountScript;

    public SpringMailSenderServiceImpl(Map<Integer, JavaMailSender> javaMailSenderMap, MailProperties mailProperties,
                                       StringRedisTemplate redisTemplate) {
        this.javaMailSenderMap = javaMailSenderMap;
        this.mailProperties = mailProperties;
        this.redisTemplate = redisTemplate;

        this.batchAddEmailSendCountScript = new DefaultRedisScript<>();
        this.batchAddEmailSendCountScript.setScriptSource(new ResourceScriptSource(new ClassPathResource("lua/batch_add_email_send_count.lua")));
        this.batchAddEmailSendCountScript.setResultType(Long.class);

        this.checkEmailSendCountScript = new DefaultRedisScript<>();
        this.checkEmailSendCountScript.setScriptSource(new ResourceScriptSource(new ClassPathResource("lua/check_email_send_count.lua")));
        this.checkEmailSendCountScript.setResultType(String.class);
    }

    @Override
    public boolean send(MailSenderRequest request) {
        // 1.检测参数内容是否合规
        check(request);
        // 邮件达到发送次数上限的邮箱
        List<String> excludes = filterOverSendCountEmail(request);
        log.info("达到发送次数邮箱：{}", excludes);
        // Checked after filtering, so a marketing request whose recipients are all over the cap
        // sends nothing yet still returns true.
        if (CollectionUtils.isEmpty(request.getTo())) {
            return true;
        }

        // isMarket picks the sender here, the from-account in settingFrom and whether counts are
        // incremented after sending.
        int mailType = request.getIsMarket() ? MailTypeEnum.MARKET.getType() : MailTypeEnum.NOTIFY.getType();
        JavaMailSender javaMailSender = javaMailSenderMap.get(mailType);
        MimeMessage message = javaMailSender.createMimeMessage();

        try {
            // 2.加入Header内容
            addHeaders(request, message);

            // The true flag makes the message multipart, which addAttachment needs; headers go
            // onto the raw message before this wrapper is created.
            MimeMessageHelper messageHelper = new MimeMessageHelper(message, true);
            // 3.设置发件人
            settingFrom(messageHelper, request);
            // 4.设置收件人
            messageHelper.setTo(buildAddress(request.getTo()));
            // 5.设置抄送人
            messageHelper.setCc(buildAddress(request.getCc()));
            // 6.添加附件
            addAttachment(messageHelper, request.getAttachmentList());
            // 7.设置邮件主题
            message.setSubject(request.getSubject());
            // 8.设置邮件信息
            messageHelper.setText(request.getText(), request.getIsHtml());
            // 9.发送邮件
            javaMailSender.send(message);

            // 检测，设置邮件次数
            if (request.getIsMarket()) {
                // Counting runs only after a successful send and only for the filtered to list; cc
                // addresses are neither checked nor counted.
                batchAddEmailSendCount(request.getTo());
            }

            log.info("邮件已经发送。");
            return true;
        } catch (Exception e) {
            // Any failure above is logged and reported as false rather than thrown, including a
            // bad address wrapped by buildAddress, a failed attachment assert, a blank
            // from-account and a transport error.
            log.error("发送邮件时发生异常！", e);
            return false;
        }
    }

    /**
     * 检查邮件是否达到发送次数上限，并从收件人中移除
     *
     * @param request 请求参数
     * @return 达到发送次数上限的邮箱
     */
    private List<String> filterOverSendCountEmail(MailSenderRequest request) {
        if (!request.getIsMarket()) {
            return Collections.emptyList();
        }
        // This is the request's own list, changed in place by removeIf below, so it has to be
        // modifiable.
        List<String> to = request.getTo();
        String emailsStr = String.join(",", to);
        // Seconds left until 23:59:59 today, passed as the TTL so the counts end with the day; for
        // example, at 22:00:00 this is 7199.
        long expireSeconds = LocalDateTimeUtil.between(LocalDateTime.now(), LocalDateTime.now().withHour(23).withMinute(59).withSecond(59), ChronoUnit.SECONDS);
        // The per-day limit is passed to the script, which returns the over-limit addresses
        // comma-joined, or empty.
        String result = redisTemplate.execute(checkEmailSendCountScript,
                Collections.singletonList(EmailConstant.EMAIL_CACHE_SEND_COUNT_KEY), String.valueOf(EmailConstant.MARKET_MAX_SEND_COUNT), emailsStr,
                String.valueOf(expireSeconds));
        if (result != null && !result.isEmpty()) {
            List<String> excludes = Arrays.stream(result.split(",")).collect(Collectors.toList());
            // Exact string match: an address is dropped only if the script returns it spelled
            // identically.
            to.removeIf(excludes::contains);
            request.setTo(to);
            return excludes;
        }
        return Collections.emptyList();
    }

    /**
     * 邮箱发送次数设置 +1
     *
     * @param emails 邮箱集合
     */
    private void batchAddEmailSendCount(List<String> emails) {
        String emailsStr = String.join(",", emails);
        // Uses the same key and comma-joined form as the check in filterOverSendCountEmail; the
        // script's Long result is ignored.
        redisTemplate.execute(batchAddEmailSendCountScript, Collections.singletonList(EmailConstant.EMAIL_CACHE_SEND_COUNT_KEY), emailsStr);
    }

    @Override
    public boolean sendHtmlEmail(String to, String subject, String text) {
        // A modifiable list holding the one address; isMarket false makes send skip the Redis cap
        // check and the count increment.
        ArrayList<String> tos = new ArrayList<>();
        tos.add(to);
        MailSenderRequest request = MailSenderRequest.builder()
                .subject(subject)
                .text(text)
                .isMarket(false)
                .to(tos)
                .isHtml(true)
                .build();
        return send(request);
    }

    private void settingFrom(MimeMessageHelper messageHelper, MailSenderRequest request) throws Exception {
        // The account follows isMarket, matching the sender chosen in send; a blank from address
        // throws MailSenderException, which send turns into false.
        MailProperties.Account account = request.getIsMarket() ? mailProperties.getMarket() : mailProperties.getNotify();
        if (StrUtil.isBlank(account.getFrom())) {
            throw new MailSenderException("邮件发送人不能为空");
        }

        String fromEmail = account.getFrom();
        String fromPersonal = account.getFromPersonal();
        // The display name is used only when it has non-whitespace text; otherwise only the bare
        // address is set.
        if (StringUtils.hasText(fromPersonal)) {
            messageHelper.setFrom(fromEmail, fromPersonal);
        } else {
            messageHelper.setFrom(fromEmail);
        }
    }

    private void addAttachment(MimeMessageHelper messageHelper, List<Attachment> attachmentList) throws MalformedURLException, MessagingException, UnsupportedEncodingException {
        if (CollectionUtils.isEmpty(attachmentList)) {
            return;
        }
        for (Attachment attachment : attachmentList) {
            String name = attachment.getName();
            Object data = attachment.getData();
            // A blank name or null data fails here with IllegalArgumentException, which stops the
            // whole message, not just this attachment.
            Assert.isTrue(StringUtils.hasText(name), "附件名称不能为空");
            Assert.isTrue(Objects.nonNull(data), "附件不能为空");
            if (attachment instanceof FileAttachment) {
                // Names are MIME-encoded so non-ASCII file names survive in headers; data has to
                // be a File here, or the cast throws.
                messageHelper.addAttachment(MimeUtility.encodeText(name), new FileSystemResource((File) data), attachment.getContentType());
            }

            if (attachment instanceof UrlAttachment) {
                // data's toString has to be a well-formed URL, or MalformedURLException is thrown;
                // an attachment of any other type falls through both checks and is skipped without
                // notice.
                messageHelper.addAttachment(MimeUtility.encodeText(name), new FileUrlResource(new URL(data.toString())), attachment.getContentType());
            }
        }
    }

    private InternetAddress[] buildAddress(List<String> toList) {
        // Null or empty gives an empty array, so a request with no cc sets no cc recipients.
        if (CollectionUtils.isEmpty(toList)) {
            return new InternetAddress[0];
        }
        List<InternetAddress> list = new ArrayList<>();
        try {
            for (String to : toList) {
                list.add(new InternetAddress(to));
            }
        } catch (AddressException e) {
            // The first unparsable address aborts the whole list; wrapping it unchecked lets it
            // reach send's catch.
            throw new RuntimeException(e);
        }
        return list.toArray(new InternetAddress[0]);
    }
}
