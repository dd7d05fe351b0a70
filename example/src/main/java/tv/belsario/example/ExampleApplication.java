// The example host app's Application: it starts the SDK with its app id, its adapter and options
// that point the SDK's config service at the host given by the system property
// "tv.belsario.example.configHost" (the run sets it to the stand-in cloud on 127.0.0.1).
package tv.belsario.example;

import android.app.Application;

import tv.belsario.api.BelsarioContext;
import tv.belsario.api.BelsarioOptions;

public class ExampleApplication extends Application {

    public static final String APP_ID = "belsario-example";

    @Override
    public void onCreate() {
        super.onCreate();
        BelsarioOptions options = new BelsarioOptions.Builder()
                .enableProduction(false)
                .setConfigServiceProxyHost(System.getProperty("tv.belsario.example.configHost"))
                .build();
        BelsarioContext.getInstance().init(this, APP_ID, new ExampleSmartPlayAdapter(), options);
    }
}
