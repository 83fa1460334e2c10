package evtaro.wqyt.com.nkjgshow;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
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

    @After
    public void closeApp() {
        host.close();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tv", Context.MODE_PRIVATE);
    }

    /** Logs in as the data file's user, as LoginActivity does, which then opens MainActivity. */
    protected MainActivity logIn() {
        host.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((LoginActivity) host.current()).doLogin("13800000000", "123456");
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 10000));
        return (MainActivity) host.current();
    }
}
