/*
 * Checks how ExtendHandler routes messages. A JSON text goes to the handler registered under its
 * action, and a file message's name before the first semicolon is added to the JSON as filename.
 * Text that is not JSON, lacks an action, names an unregistered action or has no file-name part
 * reaches no handler. Registering null for an action removes its handler. Each test asserts right
 * after dispatch, with no looper idling.
 */
package com.cylara.acsdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.cylara.utils.BSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cloud extension messages (status 11/2106, file messages 25) reach the ActionHandler registered
 * for their "action", as AcsPlayerService registers them through PlayerDaemon.forwardToExtend.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtendHandlerTest {
    private ExtendHandler extend;
    private final List<JSONObject> got = new ArrayList<>();

    @Before
    public void setUp() {
        BSLog.ensureInstalled();
        extend = new ExtendHandler(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        // The handler receives the parsed JSONObject, so the test can read fields such as uid
        // back.
        extend.registerHandler("roomReqPerm", param -> got.add((JSONObject) param));
    }

    @Test
    public void messageGoesToTheHandlerOfItsAction() throws Exception {
        extend.dispatchJson("{\"action\":\"roomReqPerm\",\"uid\":\"u1\"}");
        extend.dispatchJson("{\"action\":\"other\"}");
        extend.dispatchJson("not json");
        extend.dispatchJson("{\"uid\":\"no action\"}");

        // Only the first text is valid JSON with the registered action, and the other three are
        // dropped without an exception reaching the caller.
        assertEquals(1, got.size());
        assertEquals("u1", got.get(0).getString("uid"));
    }

    @Test
    public void fileMessageCarriesItsFileName() throws Exception {
        // The name is split off at the semicolon and stored as filename in the JSON passed to the
        // handler.
        extend.dispatchFileMessage("shot.png;{\"action\":\"roomReqPerm\"}");
        extend.dispatchFileMessage("{\"action\":\"roomReqPerm\"}"); // no file name part: ignored

        assertEquals(1, got.size());
        assertEquals("shot.png", got.get(0).getString("filename"));
    }

    @Test
    public void fileMessageWhoseJsonHoldsASemicolonIsDelivered() throws Exception {
        // The split happens at the first semicolon only, so the semicolon inside the mime value
        // stays part of the JSON.
        extend.dispatchFileMessage("shot.png;{\"action\":\"roomReqPerm\",\"mime\":\"image/png; q=1\"}");

        assertEquals(1, got.size());
        assertEquals("shot.png", got.get(0).getString("filename"));
        assertEquals("image/png; q=1", got.get(0).getString("mime"));
    }

    @Test
    public void nullHandlerUnregistersTheAction() {
        // After null is registered, the next dispatch for that action reaches no handler and
        // throws nothing.
        extend.registerHandler("roomReqPerm", null);
        extend.dispatchJson("{\"action\":\"roomReqPerm\"}");
        assertTrue(got.isEmpty());
    }
}
