package com.rallanor.android.ihubmobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import com.rallanor.android.ihubmobile.activities.LoggedInContainerActivity;
import com.rallanor.android.ihubmobile.activities.eula.EULAActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartShowsEula() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        LoggedInContainerActivity activity = Robolectric.buildActivity(LoggedInContainerActivity.class).setup().get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(EULAActivity.class.getName(), next.getComponent().getClassName());
    }
}
