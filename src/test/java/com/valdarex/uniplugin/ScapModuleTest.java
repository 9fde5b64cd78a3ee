/*
 * Checks that the module is wired up under Robolectric and that its demo jobs answer, all through
 * ScapExample.call.
 */
package com.valdarex.uniplugin;

import static com.valdarex.uniplugin.ScapExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.valdarex.uniplugin.sdk.ApplicationProvider;
import com.valdarex.uniplugin.sdk.CertificateSourceProvider;
import com.valdarex.uniplugin.sdk.ScapApplication;
import com.valdarex.uniplugin.sdk.ScapCertificateSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScapModuleTest {
    private ScapModule module;

    @Before
    public void setUp() throws Exception {
        module = ScapExample.newModule();
    }

    @Test
    public void startRunsScapApplicationAndBuildsTheCertificateSource() {
        // Robolectric must have started the application as ScapApplication. ApplicationProvider
        // must hand back that same instance, and CertificateSourceProvider a
        // ScapCertificateSource.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ScapApplication);
        assertSame(RuntimeEnvironment.getApplication(), ApplicationProvider.provideApplication());
        assertTrue(CertificateSourceProvider.provideCertificateSource() instanceof ScapCertificateSource);
    }

    @Test
    public void testSyncFuncReturnsSuccess() throws Exception {
        // testSyncFunc takes no parameters, so call returns its result directly and never reads
        // the null options.
        assertEquals("success", ((JSONObject) call(module, "testSyncFunc", null)).getString("code"));
    }

    @Test
    public void testAsyncFuncCallsBackSuccess() throws Exception {
        assertEquals("success", ((JSONObject) call(module, "testAsyncFunc", "{}")).getString("code"));
    }

    @Test
    public void sleepCalcNumAddsTheTwoNumbers() throws Exception {
        // sleepCalcNum answers through the callback: 2 and 3 must give 5 under res.
        assertEquals(5, ((JSONObject) call(module, "sleepCalcNum", "{\"num1\": 2, \"num2\": 3}")).getIntValue("res"));
    }
}
