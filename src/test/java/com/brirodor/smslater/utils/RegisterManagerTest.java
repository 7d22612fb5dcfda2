package com.brirodor.smslater.utils;

import static org.junit.Assert.assertTrue;

import com.brirodor.smslater.TestSupport;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterManagerTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void anUnlicensedUserCanBeDescribedForRegistration() {
        String user = new Gson().toJson(RegisterManager.buildUser(RuntimeEnvironment.getApplication()));
        assertTrue(user, user.contains("\"lc_key_info\":\"\""));
        assertTrue(user, user.contains("\"appType\":\"timer\""));
    }
}
