/*
 * Two mail categories, notify and marketing, each tied to a fixed integer code.
 */
package com.quavirel.mail.enums;

/**
 * 邮件类型
 *
 */
public enum MailTypeEnum {

    /**
     * 通知类邮件
     */
    NOTIFY(1),

    /**
     * 营销类邮件
     */
    MARKET(2);

    /**
     * Codes 1 for NOTIFY and 2 for MARKET, returned by getType.
     */
    private final int type;

    MailTypeEnum(final int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
