/*
 * A result the app parses itself: HttpCallback<Custom> hands over the whole response text.
 */
package com.ixritec.machtalk.bean.export;

public class Custom {
    private String content;

    public Custom() {
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
