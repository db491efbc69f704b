// Host stand-in: what a phone does around the app and Robolectric does not, for the start and
// the tests. It brings up the screens and the service that the code starts, delivers their
// results and the VPN consent, reports WiFi and cellular networks coming and going, and prints
// what a screen shows.
package com.ZalreVio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ZalreVio.DoubLinks.AppActivity;
import com.ZalreVio.DoubLinksLIB.MainActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class Host {
    /** Opens AppActivity and gives it the result of the library's MainActivity that it starts. */
    public static AppActivity open() {
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        Intent setup = forResult(app);
        ShadowActivity main = shadowOf(Robolectric.buildActivity(MainActivity.class, setup).setup().get());
        shadowOf(app).receiveResult(setup, main.getResultCode(), main.getResultIntent());
        idle();
        return app;
    }

    /** Brings up the screen that from started last, as the phone would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T bringUp(Activity from) throws Exception {
        Intent next = await(() -> shadowOf(from).getNextStartedActivity());
        Class<T> screen = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Gives the VPN consent that from asked for, and starts the service that it then starts. */
    public static MainActivity.MyVpnService consent(Activity from) {
        Intent consent = await(() -> forResult(from));
        shadowOf(from).receiveResult(consent, Activity.RESULT_OK, null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(MainActivity.MyVpnService.class, service).create().startCommand(0, 1).get();
    }

    /** The screen that from started for a result, taken off the list of started screens too. */
    private static Intent forResult(Activity from) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next != null) shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.intent;
    }

    /** Reports the WiFi (link 0) or cellular (link 1) network as available or lost. */
    public static void network(int link, boolean up) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) shadowOf(capabilities).addCapability(capability);
        if (up) shadowOf(capabilities).addTransportType(link == 0 ? NetworkCapabilities.TRANSPORT_WIFI
                : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(manager).setNetworkCapabilities(ShadowNetwork.newInstance(100 + link), capabilities);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until value gives non-null or true, for at most 20 seconds. */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            T found = value.get();
            if ((found != null && !Boolean.FALSE.equals(found)) || System.currentTimeMillis() > end) return found;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return found;
            }
        }
    }

    /** What the screen shows: each text with its view's id, and the chart's bars. */
    public static String show(Activity screen) {
        idle();
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + " ==\n");
        show(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void show(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && !((TextView) view).getText().toString().trim().isEmpty()) {
            out.append(id).append(": ").append(((TextView) view).getText().toString().trim().replace('\n', ' ')).append('\n');
        } else if (view instanceof BarChart && ((BarChart) view).getBarData() != null) {
            for (IBarDataSet s : ((BarChart) view).getBarData().getDataSets()) {
                BarDataSet set = (BarDataSet) s;
                out.append("chart ").append(set.getLabel()).append(':');
                for (int i = 0; i < set.getEntryCount(); i++) {
                    out.append(" [").append(set.getValueFormatter().getFormattedValue(set.getEntryForIndex(i).getY()).trim()).append(']');
                }
                out.append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
