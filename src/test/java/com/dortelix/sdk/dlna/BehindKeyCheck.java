package com.dortelix.sdk.dlna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;

import com.dortelix.sdk.ZappoTVController;
import com.dortelix.sdk.service.ZappoTVService;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

import directory.DirectoryServer;

/**
 * Test helper. The directory stand-in refuses every developer key, so the SDK never starts on its
 * own; this builds the state that a valid key would leave: the phone's own initialize runs (and is
 * refused), then the InitializerTask's valid-key branch runs as the task would run it, binding
 * ZappoTVService with its Map. No key is made and no stand-in accepts one.
 */
public final class BehindKeyCheck {

    private static DirectoryServer directory;

    public static synchronized void startDirectory() throws Exception {
        if (directory == null) directory = new DirectoryServer().start(8042);
    }

    public static ZappoTVController2 start(Activity activity) throws Exception {
        startDirectory();
        Application app = activity.getApplication();
        ZappoTVService service = Robolectric.buildService(ZappoTVService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZappoTVService.class),
                service.onBind(null));
        ZappoTVController.close();
        ZappoTVController.initialize(activity, "TEST_KEY");
        ZappoTVController2 controller = ZappoTVController2.getInstance();
        ZappoTVController2.InitializerTask task = controller.new InitializerTask();
        RegistrationResponse<String, DirectoryClient.Status> valid =
                new RegistrationResponse<String, DirectoryClient.Status>(DirectoryClient.Status.OK);
        valid.data = "session;1";
        Field result = ZappoTVController2.InitializerTask.class.getDeclaredField("initResult");
        result.setAccessible(true);
        result.set(task, valid);
        task.onPostExecute(Boolean.TRUE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }
}
