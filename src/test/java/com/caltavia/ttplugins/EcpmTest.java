package com.caltavia.ttplugins;

import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;

import com.caltavia.ttplugins.core.enums.TTPMonetizationType;
import com.caltavia.ttplugins.core.interfaces.ECPMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcpmTest {
    private static final String APP = "com.belroro.dessertdiy";

    private static void resumeAndWait(TestHost host, int requests) throws InterruptedException {
        host.lifecycle().onResume();
        await(() -> host.server.requests("/").stream().filter(r -> r.method().equals("GET")).count() == requests);
        Thread.sleep(200);
    }

    @Test
    public void aResumeFetchesEveryFormatsEcpm() throws Exception {
        TestHost host = new TestHost();
        host.start();
        resumeAndWait(host, 1);
        ECPMService ecpm = host.service(ECPMService.class);
        await(() -> ecpm.getECPM(TTPMonetizationType.TTP_OPEN_ADS) == 2.0);
        assertEquals(0.5, ecpm.getECPM(TTPMonetizationType.TTP_BANNERS), 0);
        assertEquals(4.2, ecpm.getECPM(TTPMonetizationType.TTP_INTERSTITIAL), 0);
        assertEquals(9.1, ecpm.getECPM(TTPMonetizationType.TTP_RV), 0);
    }

    @Test
    public void aPartialAnswerUpdatesOnlyItsKeys() throws Exception {
        TestHost host = new TestHost();
        host.start();
        resumeAndWait(host, 1);
        host.server.set(APP, "bannersEcpmValue", "1.5");
        host.server.set(APP, "rewardedAdsEcpmValue", null);
        resumeAndWait(host, 2);
        ECPMService ecpm = host.service(ECPMService.class);
        assertEquals(1.5, ecpm.getECPM(TTPMonetizationType.TTP_BANNERS), 0);
        assertEquals(9.1, ecpm.getECPM(TTPMonetizationType.TTP_RV), 0);
    }

    @Test
    public void withTheServerDownOrNotAnsweringJsonTheStoredValuesComeBack() throws Exception {
        TestHost host = new TestHost();
        host.start();
        resumeAndWait(host, 1);

        // Not JSON: every path under /impression/ answers 200 with an empty body.
        host.configuration.getJSONObject("ecpm").put("serverDomain", host.server.baseUrl() + "/impression/");
        host.start();
        resumeAndWait(host, 2);
        assertEquals(4.2, host.service(ECPMService.class).getECPM(TTPMonetizationType.TTP_INTERSTITIAL), 1e-6);

        host.server.stop();
        host.start();
        host.lifecycle().onResume();
        ECPMService restarted = host.service(ECPMService.class);
        await(() -> restarted.getECPM(TTPMonetizationType.TTP_RV) != 0);
        assertEquals(9.1, restarted.getECPM(TTPMonetizationType.TTP_RV), 1e-6);
        assertEquals(0.5, restarted.getECPM(TTPMonetizationType.TTP_BANNERS), 1e-6);
    }
}
