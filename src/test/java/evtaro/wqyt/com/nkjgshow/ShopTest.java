package evtaro.wqyt.com.nkjgshow;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import shopserver.ShopServer;

/** The app in its host, its requests going to the shop server stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {
    protected static ShopServer server;
    private static String address;
    protected AppHost host;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new ShopServer("stubs/shop.json");
            address = "http://127.0.0.1:" + server.start(0);
        }
        System.setProperty("shop.server", address);
        server.latestVersion = "1.0";
        host = new AppHost();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tv", Context.MODE_PRIVATE);
    }

    /** Logs in as the data file's user, the way LoginActivity does, and returns the token. */
    protected String logIn() {
        host.start(new android.content.Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((LoginActivity) host.current()).doLogin("13800000000", "123456");
        host.until(() -> prefs().contains("token"), 10000);
        return prefs().getString("token", "");
    }
}
