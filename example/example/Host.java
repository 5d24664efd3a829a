package example;

import android.app.Activity;

import com.caltavia.ttplugins.core.TTPServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The host's part: starts the plug-ins with the shipped configuration, its servers at serverUrl. */
public final class Host {
    public static final String SHIPPED_SERVER = "https://ttplugins.ttpsdk.info";

    private Host() {}

    public static JSONObject configuration(String serverUrl) throws IOException, JSONException {
        try (InputStream in = Host.class.getResourceAsStream("/ttp-configuration.json")) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(text.replace(SHIPPED_SERVER, serverUrl));
        }
    }

    public static TTPServiceManager start(Activity activity, JSONObject configuration) {
        TTPServiceManager manager = new TTPServiceManager(activity, configuration);
        manager.start();
        return manager;
    }
}
