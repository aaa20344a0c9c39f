/*
 * Application subclass that adds nothing beyond the default startup behaviour.
 */
package jp.jalbevia.ep.island;

import android.app.Application;

public class IslandApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
