package com.rallanor.android.ihubmobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: launches the app as Android does, accepts the EULA, signs in as
 * -Dapp.user / -Dapp.password (a seeded user by default) and writes what each screen shows to
 * target/start-*.txt and .png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver app = new AppDriver();
        // Leaves the server's state as it is, so the chosen user's existing data is shown.
        app.resetServer = false;
        app.start();
        app.capture("start-1-eula");
        app.click(app.top(), "Accept");
        app.returnResult();
        app.openStarted();
        app.capture("start-2-login");
        // System properties choose the account; unset, they fall back to the seeded one.
        app.signIn(System.getProperty("app.user", "bob"), System.getProperty("app.password", "bobpass"));
        AppDriver.waitFor(() -> app.screenText().contains("AAPL"));
        app.capture("start-3-signed-in");
        // A dash after the symbol is shown until a price arrives. This capture, under the same
        // name, replaces the one above once prices are in.
        AppDriver.waitFor(() -> !app.screenText().contains("AAPL\n-"));
        app.capture("start-3-signed-in");
        System.out.println(app.screenText());
    }
}
