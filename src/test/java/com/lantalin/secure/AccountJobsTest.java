package com.lantalin.secure;

import android.app.Activity;

import com.lantalin.secure.app.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AccountJobsTest extends AppTestBase {

    @Test
    public void registerStoresTheUserAndOpensMain() throws Exception {
        Activity main = register("13800000001", "secret1");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("13800000001", user().getPhoneNum());
        assertEquals(server.totpKey("13800000001"), user().getKey());
        assertNotNull(user().getToken());
    }
}
