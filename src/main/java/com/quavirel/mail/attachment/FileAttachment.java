package com.quavirel.mail.attachment;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.File;

/**
 * 文件附件
 *
 */
@AllArgsConstructor
@Data
public class FileAttachment implements Attachment {

    /**
     * 附件名
     */
    private String name;

    /**
     * 附件文件
     */
    private File data;

    /**
     * 内容类型
     */
    private String contentType;
}
