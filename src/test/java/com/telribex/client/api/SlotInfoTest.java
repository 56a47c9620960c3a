/*
 * Checks that getUserInfo returns the running session's slot as a JSON object, with uid and token
 * matching the start bundle TestSession builds, and returns an empty object once the session has
 * ended.
 */
package com.telribex.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylara.acsdk.adapter.ShadowAcsPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getUserInfo lists the public fields of the session's Slot (TelriBexClientInternal.getSlotInfo). */
@RunWith(RobolectricTestRunner.class)
public class SlotInfoTest {

    @Test
    public void userInfoIsTheSlotOfTheRunningSession() throws Exception {
        TestSession.start();
        JSONObject slot = new JSONObject(TelriBexClient.getUserInfo());
        assertEquals(TestSession.USER, slot.getString("uid"));
        assertEquals("t-1", slot.getString("token"));
        assertTrue(slot.getBoolean("admin"));
        assertEquals(0, slot.getInt("id"));
        assertEquals(2, slot.getInt("permissions"));

        TelriBexClient.stop();
        // Both checks must clear before reading, so the session is fully gone when getUserInfo
        // runs.
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
        assertEquals("{}", TelriBexClient.getUserInfo()); // no session, no slot
    }
}
