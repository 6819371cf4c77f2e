// Stand-in for the TV's input service (tv_input): see the class comment below.
package tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the TV's input service (Context.TV_INPUT_SERVICE), which the host, Robolectric,
 * does not publish. It reports what a TV's input service would from one TV input package,
 * com.example.tvinput: two HDMI ports, HDMI 1 and HDMI 2, and the TV's tuner, TV. It answers the
 * calls TvInputManager makes of its service (the input list, one input's info, an input's state);
 * the others keep the interface's empty defaults. Publish it with publish() before the first
 * getSystemService(Context.TV_INPUT_SERVICE). publish() also installs the TV's channels app,
 * com.example.tv (its maker's first two segments, as the input package): one activity, its leanback
 * launcher, that views channel items. It has no channels and no player.
 */
public final class InputService extends ITvInputManager.Default {

    /** The package that provides the inputs. */
    public static final String PKG = "com.example.tvinput";

    /** The TV's channels app, which opens the tuner and the ports' channels. */
    public static final String CHANNELS = "com.example.tv";

    private final List<TvInputInfo> inputs = new ArrayList<>();

    private InputService() throws Exception {
        // A hardware input's id is its service and its hardware's device id; a tuner's is its service.
        inputs.add(input(".HdmiService", "/HW1", TvInputInfo.TYPE_HDMI, "HDMI 1"));
        inputs.add(input(".HdmiService", "/HW2", TvInputInfo.TYPE_HDMI, "HDMI 2"));
        inputs.add(input(".TunerService", "", TvInputInfo.TYPE_TUNER, "TV"));
    }

    public static void publish() throws Exception {
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, new InputService());
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(CHANNELS, CHANNELS + ".Channels");
        pm.addActivityIfNotPresent(main).applicationInfo.nonLocalizedLabel = "Channels";
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("vnd.android.cursor.item/channel");
        pm.addIntentFilterForActivity(main, launch);
        pm.addIntentFilterForActivity(main, view);
    }

    /** One input of the package, made by TvInputInfo's own constructor: its Builder needs the service's XML. */
    private static TvInputInfo input(String service, String hw, int type, String label) throws Exception {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = PKG;
        ri.serviceInfo.name = PKG + service;
        Constructor<TvInputInfo> c = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class, String.class,
                int.class, boolean.class, CharSequence.class, int.class, Icon.class, Icon.class, Icon.class,
                String.class, boolean.class, boolean.class, int.class, HdmiDeviceInfo.class, boolean.class,
                int.class, String.class, Bundle.class);
        c.setAccessible(true);
        // service, id, type, hardware, label, label resource, three icons, setup activity, recording,
        // pausing, tuner count, HDMI device, HDMI switch and position, parent, extras
        return c.newInstance(ri, PKG + "/" + service + hw, type, !hw.isEmpty(), label, 0, null, null, null,
                null, false, false, type == TvInputInfo.TYPE_TUNER ? 1 : 0, null, false, 0, null, null);
    }

    @Override public List<TvInputInfo> getTvInputList(int userId) { return new ArrayList<>(inputs); }

    @Override public TvInputInfo getTvInputInfo(String id, int userId) {
        for (TvInputInfo i : inputs) if (i.getId().equals(id)) return i;
        return null;
    }

    /** Both ports and the tuner are connected. */
    @Override public int getTvInputState(String id, int userId) { return TvInputManager.INPUT_STATE_CONNECTED; }
}
