/*
 * Opens the ysq_home form after a reset and checks that clicking the ysq_download float-menu item
 * opens exactly one URL pointing at a fixed article path on any host.
 */
package ysq.rpac.rpamc.plugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormView;
import kd.bos.stub.Host;

import ysq.rpac.rpamc.plugin.Fixture;

class LicenseHomeCheckPluginTest {

    @Test
    void downloadItemOfTheFloatMenuOpensTheDownloadPage() {
        Fixture.reset();
        FormView home = Fixture.open("ysq_home", null);

        Host.itemClick(home, "ysq_download");

        assertEquals(1, home.getOpenedUrls().size());
        // The host part is matched by [^/]+, so only the path is pinned.
        assertTrue(home.getOpenedUrls().get(0).matches("https://[^/]+/article/264041405184343552"));
    }
}
