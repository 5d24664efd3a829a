package example;

import android.app.Activity;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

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
        // The WorkManager that the work library's startup initializer sets up in an app; this one is
        // the Activity's own (an in-memory database), as work-testing (not served) would make it.
        Configuration work = new Configuration.Builder().setDefaultProcessName(activity.getPackageName()).build();
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createTestWorkManager(activity, work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        TTPServiceManager manager = new TTPServiceManager(activity, configuration);
        manager.start();
        return manager;
    }
}
