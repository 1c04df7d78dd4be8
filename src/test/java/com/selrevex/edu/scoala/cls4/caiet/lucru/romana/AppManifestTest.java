/*
 * Checks that the installed application's label equals the app_name string and that its icon and
 * round icon are the app_icon mipmaps.
 */
package com.selrevex.edu.scoala.cls4.caiet.lucru.romana;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManifestTest {

    @Test
    public void applicationTakesItsLabelAndIconsFromTheResources() {
        Application application = RuntimeEnvironment.getApplication();
        ApplicationInfo info = application.getApplicationInfo();

        assertEquals(application.getString(R.string.app_name),
                info.loadLabel(application.getPackageManager()).toString());
        // Only resource ids are compared, not the image contents.
        assertEquals(R.mipmap.app_icon, info.icon);
        assertEquals(R.mipmap.app_icon_round, info.roundIconRes);
    }
}
