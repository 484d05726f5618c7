/*
 * Integration tests for SpringMailSenderServiceImpl against an in-process GreenMail SMTP server
 * and a Redis server expected on localhost:6379. Each test builds a new service whose notify and
 * market senders are plain JavaMailSenderImpl objects. Pointing one of those senders at an unused
 * port shows which sender a given mail type goes through. Daily market send counts live in a Redis
 * hash keyed by recipient address, and that key is deleted before every test.
 */
package com.quavirel.mail.sender.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quavirel.mail.attachment.FileAttachment;
import com.quavirel.mail.attachment.UrlAttachment;
import com.quavirel.mail.config.MailProperties;
import com.quavirel.mail.constant.EmailConstant;
import com.quavirel.mail.enums.MailTypeEnum;
import com.quavirel.mail.exception.MailSenderException;
import com.quavirel.mail.request.MailSenderRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.mail.BodyPart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

class SpringMailSenderServiceImplTest {

    /**
     * 无人监听的端口
     */
    private static final int NO_SMTP_PORT = 1;

    /**
     * This is the same key the service writes, so assertions read the counts the service produced.
     */
    private static final String KEY = EmailConstant.EMAIL_CACHE_SEND_COUNT_KEY;

    /**
     * The port of ServerSetupTest.SMTP is reused below for every sender that must reach GreenMail.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    private static LettuceConnectionFactory connectionFactory;

    private static StringRedisTemplate redisTemplate;

    /**
     * One Redis connection serves the whole class: afterPropertiesSet starts the factory without a
     * Spring context, and closeRedis releases it.
     */
    @BeforeAll
    static void connectRedis() {
        connectionFactory = new LettuceConnectionFactory("localhost", 6379);
        connectionFactory.afterPropertiesSet();
        redisTemplate = new StringRedisTemplate(connectionFactory);
    }

    @AfterAll
    static void closeRedis() {
        connectionFactory.destroy();
    }

    @BeforeEach
    void clearSendCount() {
        // Without this reset, counts left by an earlier test would push recipients over the daily
        // market limit.
        redisTemplate.delete(KEY);
    }

    /**
     * 营销发送器总连GreenMail；通知发送器连 notifyPort
     */
    private static SpringMailSenderServiceImpl service(int notifyPort, String notifyFrom) {
        Map<Integer, JavaMailSender> senders = new HashMap<>();
        senders.put(MailTypeEnum.NOTIFY.getType(), sender(notifyPort));
        senders.put(MailTypeEnum.MARKET.getType(), sender(ServerSetupTest.SMTP.getPort()));
        // notifyFrom lets a test pass a blank sender address to drive the failure path.
        MailProperties properties = new MailProperties(new MailProperties.Account(notifyFrom, "通知"),
                new MailProperties.Account("market@quavirel.com", "营销"));
        return new SpringMailSenderServiceImpl(senders, properties, redisTemplate);
    }

    private static JavaMailSenderImpl sender(int port) {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost("localhost");
        sender.setPort(port);
        return sender;
    }

    /**
     * This is the default service, in which both senders reach GreenMail.
     */
    private static SpringMailSenderServiceImpl service() {
        return service(ServerSetupTest.SMTP.getPort(), "notify@quavirel.com");
    }

    /**
     * Returns the builder rather than a built request, so a test can override single fields before
     * build.
     */
    private static MailSenderRequest.MailSenderRequestBuilder request(boolean market, String... to) {
        return MailSenderRequest.builder().to(new ArrayList<>(Arrays.asList(to)))
                .subject("subject").text("text").isHtml(false).isMarket(market);
    }

    /**
     * 收件人邮箱里的邮件
     */
    private static List<StoredMessage> inbox(String address) throws Exception {
        // A null user is treated as an empty inbox, so an address that was never written to counts
        // as zero received.
        GreenMailUser user = greenMail.getUserManager().getUserByEmail(address);
        return user == null ? Collections.emptyList() : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages();
    }

    private static int received(String address) throws Exception {
        return inbox(address).size();
    }

    private static String from(MimeMessage message) throws Exception {
        // Only the first From address is read.
        return ((InternetAddress) message.getFrom()[0]).getAddress();
    }

    private static BodyPart textPart(MimeMultipart mixed) throws Exception {
        // Follows the layout the tests expect: part 0 of the outer multipart is itself a
        // multipart, and the body text is its first part.
        return ((MimeMultipart) mixed.getBodyPart(0).getContent()).getBodyPart(0);
    }

    @Test
    void notifyMailReachesEveryRecipientWithHeadersAndAttachments(@TempDir Path dir) throws Exception {
        // One file is attached as a File and the other through a file: URL, so both attachment
        // kinds travel in a single message.
        Path file = Files.write(dir.resolve("a.txt"), "A".getBytes());
        Path url = Files.write(dir.resolve("b.txt"), "B".getBytes());
        LocalDateTime sendDate = LocalDateTime.of(2026, 1, 2, 3, 4, 5);
        MailSenderRequest request = request(false, "a@example.com", "b@example.com")
                .cc(Arrays.asList("c@example.com")).bcc(Arrays.asList("d@example.com"))
                .replyTo("reply@example.com").sendDate(sendDate)
                .attachmentList(Arrays.asList(new FileAttachment("附件.txt", file.toFile(), "text/plain"),
                        new UrlAttachment("b.txt", url.toUri().toURL().toString(), "text/plain")))
                .build();

        // send returns true on success and false on failure, as
        // sendReturnsFalseWhenSmtpIsDownOrFromIsBlank shows.
        assertTrue(service().send(request));

        // To, Cc and Bcc recipients each receive exactly one copy.
        for (String address : Arrays.asList("a@example.com", "b@example.com", "c@example.com", "d@example.com")) {
            assertEquals(1, received(address));
        }
        // The Bcc recipient's copy is inspected, and the expected sent date uses the same
        // default-zone conversion that addHeaders applies.
        MimeMessage message = inbox("d@example.com").get(0).getMimeMessage();
        assertEquals("notify@quavirel.com", from(message));
        assertEquals("通知", ((InternetAddress) message.getFrom()[0]).getPersonal());
        assertEquals("subject", message.getSubject());
        assertEquals("reply@example.com", ((InternetAddress) message.getReplyTo()[0]).getAddress());
        assertEquals(Date.from(sendDate.atZone(ZoneId.systemDefault()).toInstant()), message.getSentDate());
        MimeMultipart mixed = (MimeMultipart) message.getContent();
        assertEquals("text", textPart(mixed).getContent());
        // The non-ASCII file name arrives encoded, so it is decoded before comparing, while the
        // ASCII name at index 2 is compared as is; the attachments follow the text part in request
        // order.
        assertEquals("附件.txt", MimeUtility.decodeText(mixed.getBodyPart(1).getFileName()));
        assertEquals("A", GreenMailUtil.getBody(mixed.getBodyPart(1)));
        assertEquals("b.txt", mixed.getBodyPart(2).getFileName());
        assertEquals("B", GreenMailUtil.getBody(mixed.getBodyPart(2)));
        // 通知邮件不计入发送次数
        assertFalse(redisTemplate.hasKey(KEY));
    }

    @Test
    void htmlMailArrivesAsHtmlFromNotifyAccount() throws Exception {
        assertTrue(service().sendHtmlEmail("a@example.com", "html", "<b>hi</b>"));

        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals("notify@quavirel.com", from(message));
        // The HTML flag shows up as a text/html part inside the nested multipart.
        assertTrue(textPart((MimeMultipart) message.getContent()).isMimeType("text/html"));
    }

    @Test
    void checkRejectsInvalidRequests() {
        // Each entry breaks one rule of check on an otherwise valid request, and the Cc case uses
        // a quote that EmailValidateUtil rejects.
        List<Consumer<MailSenderRequest.MailSenderRequestBuilder>> faults = Arrays.asList(
                builder -> builder.to(new ArrayList<>()),
                builder -> builder.to(Arrays.asList("bad")),
                builder -> builder.cc(Arrays.asList("a'b@example.com")),
                builder -> builder.bcc(Arrays.asList("bad")),
                builder -> builder.isMarket(null),
                builder -> builder.isHtml(null));
        for (Consumer<MailSenderRequest.MailSenderRequestBuilder> fault : faults) {
            // A fresh builder is made for each fault, so only one rule is broken at a time.
            MailSenderRequest.MailSenderRequestBuilder builder = request(false, "a@example.com");
            fault.accept(builder);
            assertThrows(MailSenderException.class, () -> service().send(builder.build()));
        }
        // Rejected requests must never reach SMTP.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void sendReturnsFalseWhenSmtpIsDownOrFromIsBlank() {
        // The notify sender points at a port with no listener in the first case, and the From
        // address is a single space in the second; both must return false rather than throw.
        assertFalse(service(NO_SMTP_PORT, "notify@quavirel.com").send(request(false, "a@example.com").build()));
        assertFalse(service(ServerSetupTest.SMTP.getPort(), " ").send(request(false, "a@example.com").build()));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void marketMailReachesEachRecipientTwiceADay() throws Exception {
        // 通知发送器不可用：营销邮件须经营销发送器送出
        SpringMailSenderServiceImpl service = service(NO_SMTP_PORT, "notify@quavirel.com");
        // The same two-recipient market mail is sent three times, and the third send goes over the
        // daily limit of two.
        for (int i = 0; i < 3; i++) {
            assertTrue(service.send(request(true, "a@example.com", "b@example.com").build()));
        }

        assertEquals(2, received("a@example.com"));
        assertEquals(2, received("b@example.com"));
        // Every delivered message must carry the market account as sender, because the notify
        // sender cannot connect.
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            assertEquals("market@quavirel.com", from(message));
        }
        // For example, at 23:00:00.400 an expiry at 23:59:59.400 gives a ttl of about 3,599,000
        // ms, below an untilTomorrow of 3,599,600 ms.
        long ttl = redisTemplate.getExpire(KEY, TimeUnit.MILLISECONDS);
        long untilTomorrow = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).toMillis();
        // 过期时间定在今日23:59:59（含当前的毫秒部分），允许越过零点不到一秒
        assertTrue(ttl > 0 && ttl <= untilTomorrow + 1000, "ttl " + ttl);
    }

    @Test
    void onlyRecipientsUnderTheLimitReceiveAndAreCounted() throws Exception {
        // Two earlier sends bring a to the limit before the mixed send.
        SpringMailSenderServiceImpl service = service();
        service.send(request(true, "a@example.com").build());
        service.send(request(true, "a@example.com").build());

        // send still returns true when only some recipients are under the limit: b receives the
        // mail and a is skipped.
        assertTrue(service.send(request(true, "a@example.com", "b@example.com").build()));

        assertEquals(2, received("a@example.com"));
        assertEquals(1, received("b@example.com"));
        // Counts are stored as strings, and a stays at 2 because the skipped recipient is not
        // counted again.
        assertEquals("2", redisTemplate.opsForHash().get(KEY, "a@example.com"));
        assertEquals("1", redisTemplate.opsForHash().get(KEY, "b@example.com"));
    }
}
