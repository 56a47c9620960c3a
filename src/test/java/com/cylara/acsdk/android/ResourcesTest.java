/*
 * Checks that R.string.invalid_params resolves to its English text under Robolectric, which shows
 * the test runtime reads the module's compiled resources.
 */
package com.cylara.acsdk.android;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** The aapt-built resource apk is the one Robolectric reads. */
    @Test
    public void sessionErrorTextsResolveThroughR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Invalid parameters", context.getString(R.string.invalid_params));
    }
}
