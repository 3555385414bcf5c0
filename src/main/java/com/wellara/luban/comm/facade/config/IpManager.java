/*
 * Keeps the connection addresses for each connection type, both in memory and in a private
 * SharedPreferences file named "connection", behind static methods that share one store. Saving
 * caches the list in a concurrent map and writes the IPv6 entries as JSON and the IPv4 entries as
 * a semicolon-joined string, under separate keys per type. Loading returns the cached list; on a
 * miss it rebuilds the list from both keys, shuffles it and caches it. The untyped deprecated
 * methods act on the type "tcp".
 */
package com.wellara.luban.comm.facade.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.wellara.luban.comm.conn.ConfigurationManager;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV4;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddressV6;
import com.wellara.luban.comm.conn.core.util.ConnLog;
import com.quavatro.ingkee.json.Jsons;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IpManager {
    private static final String TAG = "IpManager";
    /**
     * Built from the application context when the class is first used, so the configuration
     * manager must already hold that context by then.
     */
    private static final ConnAddressStore hostStore = new ConnAddressStore(ConfigurationManager.getAppContext());

    public static void updateUaRemoteHost(String type, List<ConnSocketAddress> host) {
        ConnLog.i(TAG, String.format("更新用户链接地址 %s host: %s", type, host));
        // Unlike the untyped variant, an empty list is saved too, which replaces both stored
        // values for the type.
        hostStore.save(type, host);
    }

    public static List<ConnSocketAddress> address(String type) {
        List<ConnSocketAddress> addrs = hostStore.load(type);
        // The warning only logs; the empty list is still returned.
        if (addrs.size() < 1) {
            ConnLog.w(TAG, String.format("用户链接地址为空，未获取到地址(type=%s)", type));
        }
        return addrs;
    }

    public static boolean isEmpty(String type) {
        // Goes through load, so on a miss this reads and caches the stored addresses as a side
        // effect.
        return hostStore.load(type).isEmpty();
    }

    @Deprecated
    public static void updateUaRemoteHost(List<ConnSocketAddress> host) {
        // A null or empty list is ignored, so the addresses already stored for "tcp" stay in
        // place.
        if (host == null || host.size() < 1)
            return;

        ConnLog.i(TAG, "更新用户链接地址 host: " + host);
        hostStore.save(host);
    }

    @Deprecated
    public static List<ConnSocketAddress> address() {
        List<ConnSocketAddress> addrs = hostStore.load();
        if (addrs.size() < 1) {
            ConnLog.w(TAG, "用户链接地址为空，未获取到地址");
        }
        return addrs;
    }

    public static boolean isEmpty() {
        return hostStore.isEmpty();
    }

    public static void cleanCache() {
        // Drops the cached lists of every type and every key in the preferences file.
        hostStore.cleanCache();
    }

    public static class ConnAddressStore {
        private static final String KEY_ADDRESS_V4 = "Connection";
        private static final String KEY_ADDRESS_V6 = "ConnectionV6";
        private static final String DEFAULT_NAME = "connection";
        private static final String DEFAULT_SUPPORT_TYPE = "tcp";
        private final SharedPreferences innerStore;
        /**
         * Keyed by connection type; it holds either the list passed to save or the shuffled list
         * built by load.
         */
        private final Map<String, List<ConnSocketAddress>> mAddressCache = new ConcurrentHashMap<>();

        ConnAddressStore(Context appContext) {
            innerStore = appContext.getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
        }

        private String getV4Key(String type) {
            // Type "tcp" uses the bare keys "Connection" and "ConnectionV6". Any other type gets a
            // prefix: "udp" gives "udp_Connection" and "udp_ConnectionV6".
            if (!DEFAULT_SUPPORT_TYPE.equals(type)) {
                return type + "_" + KEY_ADDRESS_V4;
            }
            return KEY_ADDRESS_V4;
        }

        private String getV6Key(String type) {
            if (!DEFAULT_SUPPORT_TYPE.equals(type)) {
                return type + "_" + KEY_ADDRESS_V6;
            }
            return KEY_ADDRESS_V6;
        }

        public void save(String connType, List<ConnSocketAddress> addresses) {
            // The caller's list object itself is cached, so later changes to it show up in load
            // until the next save or clear.
            mAddressCache.put(connType, addresses);

            // Each writer filters the mixed list by class, so one call updates both keys even when
            // the list holds only one address family.
            writeConnSocketAddressesV6(connType, addresses);
            writeConnSocketAddressesV4(connType, addresses);
        }

        @Deprecated
        public void save(List<ConnSocketAddress> addresses) {
            save(DEFAULT_SUPPORT_TYPE, addresses);
        }

        @Deprecated
        public List<ConnSocketAddress> load() {
            return load(DEFAULT_SUPPORT_TYPE);
        }

        public List<ConnSocketAddress> load(String type) {
            List<ConnSocketAddress> cacheAddresses =  mAddressCache.get(type);
            // A cached empty list also counts as a hit, so an empty result is not reread from disk
            // until save or cleanCache.
            if(cacheAddresses != null) {
                return cacheAddresses;
            }

            List<ConnSocketAddress> addressesV4 = null;
            List<ConnSocketAddress> addressesV6 = null;
            List<ConnSocketAddress> addressesList = new ArrayList<ConnSocketAddress>();

            addressesV4 = loadConnSocketAddressesV4(type);
            addressesV6 = loadConnSocketAddressesV6(type);

            // IPv6 entries go in before IPv4, but the shuffle below discards that order.
            if (addressesV6 != null && !addressesV6.isEmpty()) {
                addressesList.addAll(addressesV6);
            }

            if (addressesV4 != null && !addressesV4.isEmpty()) {
                addressesList.addAll(addressesV4);
            }
            //将结果打乱
            Collections.shuffle(addressesList);

            // 设置缓存
            mAddressCache.put(type, addressesList);

            // The shuffle runs only on a cache miss, so the order stays fixed for later loads
            // until the cache changes.
            return addressesList;
        }

        private void writeConnSocketAddressesV6(String type, List<ConnSocketAddress> addresses) {
            List<ConnSocketAddressV6> addresses_v6 = new ArrayList<ConnSocketAddressV6>();
            for (final ConnSocketAddress address : addresses) {
                if (address instanceof ConnSocketAddressV6) {
                    addresses_v6.add((ConnSocketAddressV6) address);
                }
            }

            String gsonString = Jsons.toJson(addresses_v6);
            String key = getV6Key(type);
            String originValue = innerStore.getString(key, "");
            // Writes only when the new value differs from the stored one; apply writes
            // asynchronously.
            if (!originValue.equals(gsonString)) {
                innerStore.edit().putString(key, gsonString).apply();
            }
        }

        private void writeConnSocketAddressesV4(String type, List<ConnSocketAddress> addresses) {
            StringBuilder hosts = new StringBuilder();
            for (final ConnSocketAddress address : addresses) {
                if (address instanceof ConnSocketAddressV4) {
                    // Each entry ends with ';', giving "A;B;" for two entries; the trailing empty
                    // piece is skipped on load.
                    hosts.append(address.toString());
                    hosts.append(";");
                }
            }

            String hostV4 = hosts.toString();
            String key = getV4Key(type);
            String originValue = innerStore.getString(key, "");
            if (!originValue.equals(hostV4)) {
                innerStore.edit().putString(key, hostV4).apply();
            }
        }

        private List<ConnSocketAddress> loadConnSocketAddressesV6(String type) {
            String key = getV6Key(type);
            String addressesJson = innerStore.getString(key, "");
            // A missing value gives null rather than an empty list; load treats the two the same.
            if (TextUtils.isEmpty(addressesJson)) {
                return null;
            }

            ArrayList<ConnSocketAddressV6> content;
            Type listType = new TypeToken<ArrayList<ConnSocketAddressV6>>() {
            }.getType();
            content = Jsons.fromJson(addressesJson, listType);

            if (content == null || content.isEmpty()) {
                return null;
            }

            return new ArrayList<>(content);
        }

        private List<ConnSocketAddress> loadConnSocketAddressesV4(String type) {
            String key = getV4Key(type);
            String storedHosts = innerStore.getString(key, "");
            // An absent key gives "", which splits into one empty piece, so the result is null.
            String[] addresses = storedHosts.split(";");

            List<ConnSocketAddress> ipList = null;
            for (String address : addresses) {
                if (!TextUtils.isEmpty(address)) {
                    String[] parts = address.split(":");
                    // Entries with fewer than two colon-separated parts are skipped silently. For
                    // example, "a:80:7" gives host "a", port 80 and timestamp 7, while "b:81"
                    // gives timestamp 0.
                    if (parts.length >= 2) {
                        // The list is created on the first well-formed entry, so if every such
                        // entry fails to parse, the result is an empty list rather than null.
                        if (ipList == null) {
                            ipList = new ArrayList<ConnSocketAddress>();
                        }

                        try {
                            int port = Integer.parseInt(parts[1]);
                            String host = parts[0];
                            long timestamp = 0;

                            if (parts.length >= 3) {
                                timestamp = Long.parseLong(parts[2]);
                            }

                            ipList.add(new ConnSocketAddressV4(host, port, timestamp));
                        } catch (NumberFormatException ex) {
                            // A bad number drops only that entry; the log shows the whole stored
                            // string.
                            ConnLog.w(TAG, "addressV4 parse failed: " + storedHosts);
                        }
                    }
                }
            }

            return ipList;
        }

        public void cleanCache() {
            mAddressCache.clear();
            // commit writes synchronously, and clear removes every key in the file, for all types.
            innerStore.edit().clear().commit();
        }

        public boolean isEmpty() {
            try {
                // Any cached type makes this false. With an empty cache, it checks whether the
                // file holds any key at all, of any type. An exception while reading counts as
                // empty.
                if (mAddressCache.isEmpty()) {
                    if (null == innerStore.getAll()) {
                        return true;
                    }
                    if (innerStore.getAll().isEmpty()) {
                        return true;
                    }
                }
            } catch (Exception e) {
                return true;
            }
            return false;
        }
    }
}
