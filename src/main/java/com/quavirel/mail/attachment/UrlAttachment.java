package com.quavirel.mail.attachment;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * URL附件
 *
 */
@AllArgsConstructor
@Data
public class UrlAttachment implements Attachment {

    /**
     * 附件名
     */
    private String name;

    /**
     * 附件地址
     */
    private String data;

    /**
     * 内容类型
     */
    private String contentType;
}
