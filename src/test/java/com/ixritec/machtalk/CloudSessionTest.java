package com.ixritec.machtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixritec.machtalk.util.AppGlobals;

import org.junit.Test;

public class CloudSessionTest extends CloudTestBase {

    @Test
    public void initBindsTheServiceAndTakesTheServerTime() {
        initSdk();
        assertTrue(MachtalkSDK.checkInit());
        assertTrue(Math.abs(AppGlobals.lastTimestamp) < 5000);
    }

    @Test
    public void loginReachesTheLongConnection() {
        loginSdk();
        assertTrue(AppGlobals.loggedIn);
        events.await("onOther:9019:false");
        assertEquals(cloud.account(USER).openId, AppGlobals.user.getOpenId());
    }
}
