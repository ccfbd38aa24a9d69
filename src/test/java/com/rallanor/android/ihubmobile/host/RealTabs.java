package com.rallanor.android.ihubmobile.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host settings (robolectric.properties): Robolectric's own shadows fake TabActivity, TabHost and
 * its TabSpec with a detached TabHost that adds no tab views or tab activities. These shadows let
 * the real Android code run instead, as it does on a device.
 */
public class RealTabs {

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowTabActivity {
        @RealObject private TabActivity real;

        @Implementation
        @Override
        protected TabHost getTabHost() {
            // @Direct runs the framework's own method body, bypassing this shadow.
            return reflector(TabActivityReflector.class, real).getTabHost();
        }

        @Implementation
        @Override
        protected TabWidget getTabWidget() {
            return reflector(TabActivityReflector.class, real).getTabWidget();
        }

        @Implementation
        @Override
        protected Activity getCurrentActivity() {
            // The real ActivityGroup reads the current activity from its local activity manager,
            // which the tab host fills.
            return reflector(ActivityGroupReflector.class, real).getCurrentActivity();
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * Empty for the same reason: the real TabSpec adds the tab's indicator and content.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Robolectric leaves ActivityThread without the system context that this check reads when an
     * ActivityGroup starts a tab's activity; the app runs no SDK sandbox, so no intent is one. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        /**
         * Every intent is treated as outside the SDK sandbox.
         */
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /**
     * Direct access to the framework methods that the shadow above overrides.
     */
    @ForType(TabActivity.class)
    interface TabActivityReflector {
        @Direct
        TabHost getTabHost();

        @Direct
        TabWidget getTabWidget();
    }

    @ForType(ActivityGroup.class)
    interface ActivityGroupReflector {
        @Direct
        Activity getCurrentActivity();
    }
}
