/*
 * Holds one mail send job: sender address and display name, reply address, to/cc/bcc recipient
 * lists, an optional scheduled send time, subject and body with an HTML flag, attachments, and
 * marketing, business and task tags. The flags are Boolean wrappers, so an unset flag reads as
 * null rather than false.
 */
package com.quavirel.mail.request;

import com.quavirel.mail.attachment.Attachment;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Lombok generates accessors, equals, hashCode and toString, no-arg and all-args constructors, and
 * a builder that leaves unset fields null.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class MailSenderRequest implements Serializable {

    /**
     * 发送地址
     */
    private String from;

    /**
     * 发件人昵称
     */
    private String fromPersonal;

    /**
     * 回复地址
     */
    private String replyTo;

    /**
     * 收件人
     */
    private List<String> to;

    /**
     * 抄送人
     */
    private List<String> cc;

    /**
     * 密送人
     */
    private List<String> bcc;

    /**
     * 定时发送时间
     */
    private LocalDateTime sendDate;

    /**
     * 邮件主题
     */
    private String subject;

    /**
     * 邮件内容
     */
    private String text;

    /**
     * 是否为HTML邮件
     */
    private Boolean isHtml;

    /**
     * 附件
     */
    private List<Attachment> attachmentList;

    /**
     * 是否营销邮件
     */
    private Boolean isMarket;

    /**
     * 业务ID
     */
    private Integer businessId;

    /**
     * 任务名称
     */
    private String taskName;
}
