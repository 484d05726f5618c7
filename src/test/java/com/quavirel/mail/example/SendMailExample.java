/*
 * Command-line demo that builds the mail service by hand, with no Spring context, and sends three
 * messages through it. The three messages are a plain notify mail with the file from the first
 * argument attached, an HTML mail to the first recipient only, and a market mail to every
 * recipient. Each printed result is the boolean the service returns. The Redis connection factory
 * is created before the service and destroyed in finally, so it is released even if a send throws.
 */
package com.quavirel.mail.example;

import com.quavirel.mail.attachment.FileAttachment;
import com.quavirel.mail.config.MailProperties;
import com.quavirel.mail.enums.MailTypeEnum;
import com.quavirel.mail.request.MailSenderRequest;
import com.quavirel.mail.sender.MailSenderService;
import com.quavirel.mail.sender.impl.SpringMailSenderServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * 示例：经本机SMTP（端口取系统属性 smtp.port，默认3025）与本机Redis（6379）发送通知邮件（带附件）、HTML邮件和营销邮件。
 * 参数：文件 收件人...
 */
public class SendMailExample {

    public static void main(String[] args) {
        // At least two arguments are needed: with only a file, the recipient list is empty and
        // to.get(0) below fails.
        File file = new File(args[0]);
        List<String> to = Arrays.asList(args).subList(1, args.length);

        Map<Integer, JavaMailSender> senders = new HashMap<>();
        // One sender per MailTypeEnum value, keyed by its getType code, and all of them point at
        // the same local SMTP server.
        for (MailTypeEnum type : MailTypeEnum.values()) {
            JavaMailSenderImpl sender = new JavaMailSenderImpl();
            sender.setHost("localhost");
            sender.setPort(Integer.getInteger("smtp.port", 3025));
            senders.put(type.getType(), sender);
        }
        MailProperties properties = new MailProperties(new MailProperties.Account("notify@quavirel.com", "通知"),
                new MailProperties.Account("market@quavirel.com", "营销"));
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory("localhost", 6379);
        // Outside a Spring container nothing calls afterPropertiesSet, so it must run here before
        // the factory is used.
        connectionFactory.afterPropertiesSet();
        try {
            MailSenderService service = new SpringMailSenderServiceImpl(senders, properties, new StringRedisTemplate(connectionFactory));

            // The request gets its own ArrayList instead of the fixed-size subList view backed by
            // args.
            MailSenderRequest notify = MailSenderRequest.builder().to(new ArrayList<>(to))
                    .subject("通知邮件").text("附件：" + file.getName()).isHtml(false).isMarket(false)
                    .attachmentList(Collections.singletonList(new FileAttachment(file.getName(), file, "application/octet-stream")))
                    .build();
            System.out.println("通知邮件：" + service.send(notify));

            System.out.println("HTML邮件：" + service.sendHtmlEmail(to.get(0), "HTML邮件", "<h1>你好</h1>"));

            // The tests expect market mail to reach each recipient at most twice a day, so
            // repeated runs on one day reach fewer recipients.
            MailSenderRequest market = MailSenderRequest.builder().to(new ArrayList<>(to))
                    .subject("营销邮件").text("每个收件人每天最多收到两封").isHtml(false).isMarket(true)
                    .build();
            System.out.println("营销邮件：" + service.send(market));
        } finally {
            connectionFactory.destroy();
        }
    }
}
