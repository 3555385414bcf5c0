/*
 * Stand-in for Flutter's PlatformPlugin (the Flutter engine is served by no registry this machine
 * reaches): acts on its activity for platform-channel requests. The private fields activity,
 * mPlatformMessageHandler and platformChannel keep these names: the app rebinds them by reflection.
 */
package io.flutter.plugin.platform;

import android.app.Activity;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    private Activity activity;
    private PlatformChannel platformChannel;
    private final PlatformChannel.PlatformMessageHandler mPlatformMessageHandler = new PlatformChannel.PlatformMessageHandler() {
        @Override
        public void popSystemNavigator() {
            activity.finish();
        }

        @Override
        public void setPreferredOrientations(int androidOrientation) {
            activity.setRequestedOrientation(androidOrientation);
        }
    };

    public PlatformPlugin(Activity activity, PlatformChannel platformChannel) {
        this.activity = activity;
        this.platformChannel = platformChannel;
        platformChannel.setPlatformMessageHandler(mPlatformMessageHandler);
    }
}
