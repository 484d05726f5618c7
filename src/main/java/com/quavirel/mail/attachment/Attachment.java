package com.quavirel.mail.attachment;

import java.io.Serializable;

/**
 * 邮件附件接口
 *
 */
public interface Attachment extends Serializable {

    /**
     * 附件名
     *
     * @return 附件名
     */
    String getName();

    /**
     * 获取附件的内容
     *
     * @return 附件数据
     */
    Object getData();

    /**
     * 内容类型
     *
     * @return 内容类型
     */
    String getContentType();

}
