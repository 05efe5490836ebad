/*
 * Runs MachtalkSDK.init under Robolectric with a null context and checks that failure arrives only
 * through onFailed and that AppGlobals hold the asserted values afterwards.
 */
package com.ixritec.machtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixritec.machtalk.util.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MachtalkSDKTest {

    @Test
    public void initWithoutContextFailsWithMinus1001AndLeavesGlobals() {
        // The one-slot array carries the error text out of the anonymous callback; if onFailed
        // never runs it stays null and the first assertion fails.
        final String[] failed = new String[1];
        MachtalkSDK.init(null, "7", "70", new MachtalkSDK.IInitCallback() {
            @Override
            public void onSuccess() {
                throw new AssertionError("no success without a context");
            }

            @Override
            public void onFailed(String errorInfo) {
                failed[0] = errorInfo;
            }
        });
        assertEquals("{\"code\":\"-1001\",\"msg\":\"SDK初始化失败\"}", failed[0]);
        assertEquals("1", AppGlobals.platformId);
        assertNull(AppGlobals.appContext);
        assertNull(AppGlobals.service);
    }
}
