/*
 * The cloud's clock in milliseconds, as the timestamp request returns it.
 */
package com.ixritec.machtalk.bean.export;

public class ServerTime {
    private long ts;

    public long getTs() {
        return ts;
    }
}
