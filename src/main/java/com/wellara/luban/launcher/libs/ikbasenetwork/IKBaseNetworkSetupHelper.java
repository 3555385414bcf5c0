package com.wellara.luban.launcher.libs.ikbasenetwork;

import android.app.Application;
import android.content.Context;

import com.wellara.core.network.IKNetworkManager;
import com.quavatro.ingkee.ikdnsoptimize.adapter.DnsOptimizeAdapter;
import com.quavatro.ingkee.ikdnsoptimize.core.InKeDns;
import com.quavatro.ingkee.iknetworksigner.IKSecureSignInterceptor;
import com.quavatro.ingkee.ikrequestobfuscation.InKeRequestObfuscation;
import com.quavatro.ingkee.network.quality.HttpEventListener;
import com.quavatro.ingkee.serviceinfo.ServiceInfoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * @描述 初始化工具类
 */
public class IKBaseNetworkSetupHelper {

    private IKBaseNetworkSetupHelper() {
    }

    public static void initLibBeforeAuth(Context context) {
        // Switched off first, and it stays off until initLibAfterAuth or setAuthStatus(true) runs.
        setAuthStatus(false);

        OkHttpClient originClient = IKNetworkManager.getInstance().getClient();
        OkHttpClient client = null;

        if (originClient == null) {
            client = buildCustomClient(context);
        } else {
            client = rebuildCustomClient(originClient, context);
        }

        IKNetworkManager.getInstance().init(client);
    }


    public static void initLibAfterAuth() {
        setAuthStatus(true);
    }

    public static void setAuthStatus(boolean isAuthed) {
        DnsOptimizeAdapter.setEnable(isAuthed);
    }

    private static OkHttpClient buildCustomClient(Context context) {
        File cacheDir = context.getCacheDir();
        // Falls back to the files directory when no cache directory is available.
        if (cacheDir == null) {
            cacheDir = context.getFilesDir();
        }

        // The response cache is limited to 10 * 1024 * 1024 = 10,485,760 bytes. Timeouts are 15 s
        // to connect and 20 s for reads and writes.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new IKSecureSignInterceptor(context))
                .addInterceptor(new InKeRequestObfuscation())
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .cache(new Cache(cacheDir.getAbsoluteFile(), 10 * 1024 * 1024))
                .eventListenerFactory(HttpEventListener.FACTORY);

        // The cast needs an Application context, or it throws ClassCastException. The lambda looks
        // up the refresh URL whenever it is invoked, not once here.
        return DnsOptimizeAdapter.build((Application) context, builder, () -> ServiceInfoManager.getInstance().getUrl("CONNECT_CONFIG_REFRESH"));
    }

    private static OkHttpClient rebuildCustomClient(OkHttpClient originClient, Context context) {
        boolean hasSignInterceptor = false;
        List<Interceptor> originInterceptors = originClient.interceptors();
        if (originInterceptors != null) {
            for (Interceptor interceptor : originInterceptors) {
                if (interceptor instanceof IKSecureSignInterceptor) {
                    hasSignInterceptor = true;
                    break;
                }
            }
        }

        final EventListener.Factory originEventListenerFactory = originClient.eventListenerFactory();
        // Compared with equals, so only the shared FACTORY counts as already set.
        final boolean hasCustomEventListenerFactory = HttpEventListener.FACTORY.equals(originEventListenerFactory);
        // When the DNS is already InKeDns, the adapter is not applied again at the end.
        final boolean isInKeDnsRegistered = originClient.dns() instanceof InKeDns;

        OkHttpClient.Builder builder = originClient.newBuilder();

        if (!hasSignInterceptor) {
            builder.addInterceptor(new IKSecureSignInterceptor(context));
        }

        if (!hasCustomEventListenerFactory) {
            builder.eventListenerFactory(HttpEventListener.FACTORY);
        }

        // Re-add interceptors so that the obfuscation interceptor always runs last
        List<Interceptor> copyInterceptors = new ArrayList<>(builder.interceptors());
        builder.interceptors().clear();

        for (Interceptor inter : copyInterceptors) {
            if (inter == null) {
                continue;
            }
            if (!(inter instanceof InKeRequestObfuscation)) {
                builder.addInterceptor(inter);
            }
        }
        builder.addInterceptor(new InKeRequestObfuscation());

        return isInKeDnsRegistered ? builder.build() : DnsOptimizeAdapter.build((Application) context, builder, () -> ServiceInfoManager.getInstance().getUrl("CONNECT_CONFIG_REFRESH"));
    }


}
