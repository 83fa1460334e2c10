package evtaro.wqyt.com.nkjgshow;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.VerticalGridView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import evtaro.wqyt.com.nkjgshow.data.DataHolder;
import host.AppHost;
import shopserver.ShopServer;

/** The app in its host, its requests going to the shop server stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {
    /**
     * One server for the whole run, started by the first test and kept for the rest.
     */
    protected static ShopServer server;
    private static String address;
    protected AppHost host;
    /** An error reply that holds none of the data, class or card lists. */
    protected static final String ERROR = "{\"err\":\"1\",\"data\":null,\"list\":null}";
    private HttpServer replying;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new ShopServer("stubs/shop.json");
            // Port 0 takes any free port, and start returns it.
            address = "http://127.0.0.1:" + server.start(0);
        }
        // Reset for every test, since some tests point the property elsewhere.
        System.setProperty("shop.server", address);
        // Reset so that only a test that raises it sees the update prompt.
        server.latestVersion = "1.0";
        host = new AppHost();
    }

    @After
    public void closeApp() {
        host.close();
        if (replying != null) {
            replying.stop(0);
        }
        // DataHolder outlives each test, so these keys are cleared to keep one test's data out of
        // the next.
        for (String key : new String[]{"data", "screen_play_time", "screen_gap", "screen_list", "screen_music"}) {
            DataHolder.getInstance().pullData(key);
        }
    }

    /** From now on every request of the app gets that JSON for its answer. */
    protected void replying(String json) throws IOException {
        // Port 0 picks a free port, read back below.
        replying = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        replying.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The length is in bytes, not characters, as the fixed-length reply needs.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        replying.start();
        System.setProperty("shop.server", "http://127.0.0.1:" + replying.getAddress().getPort());
    }

    /** Logs in, opens the goods of 客厅 / 沙发 and clicks the grid cell at position. */
    protected DetailsActivity openDetails(int position) {
        logIn();
        host.settle(700);
        focusSofas();
        // Waits until the cell at position exists.
        assertTrue(host.until(() -> ((ViewGroup) host.view("img_grid", 0)).getChildCount() > position, 10000));
        host.view("front_image", position).performClick();
        assertTrue(host.until(() -> host.current() instanceof DetailsActivity, 10000));
        return (DetailsActivity) host.current();
    }

    /** Focuses the first-level class 客厅, then its second-level class 沙发. */
    protected void focusSofas() {
        host.view("keyword_txt", 1).requestFocus();
        assertTrue(host.until(() -> ((ViewGroup) host.view("hv_suanji_2", 0)).getChildCount() == 2, 10000));
        // Index 4 is the first second-level tab, after the four first-level ones.
        host.view("keyword_txt", 4).requestFocus();
    }

    /** How many items the grid with that id holds. */
    protected int count(String grid) {
        VerticalGridView view = (VerticalGridView) host.view(grid, 0);
        // A grid without an adapter counts as empty.
        return view.getAdapter() == null ? 0 : view.getAdapter().getItemCount();
    }

    /** Whether the image view shows the stand-in's picture of that colour. */
    protected boolean shows(String id, String colour) {
        // String.valueOf turns a missing picture into "null", which gives false instead of
        // throwing.
        return String.valueOf(AppHost.picture((ImageView) host.view(id, 0))).endsWith("/img/" + colour + ".png");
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
