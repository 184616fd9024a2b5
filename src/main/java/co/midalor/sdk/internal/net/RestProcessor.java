/*
 * Sends a request described by an Android Bundle to the server registered for its server type, and
 * returns that Bundle holding the parsed result or an error entity. Servers must be added through
 * addServerType before processRequest runs, because executeRequest looks them up in the shared
 * map. The server builds the OkHttp request and parses the response, and any exception becomes an
 * error entity stored under RESULT_PARAM.
 */
package co.midalor.sdk.internal.net;

import android.os.Bundle;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.util.logger.RaveLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class RestProcessor {

    public static final String TAG = "RestProcessor";
    public static final ServerType DEFAULT_SERVER_TYPE = ServerType.RAVE;
    protected static final int DEF_TIMEOUT = 30000;

    private Map<ServerType, AbsServer> mServersMap;

    /**
     * A null bundle returns null, a missing server type falls back to RAVE, and a timeout below 1,
     * such as -5, becomes 30000 ms.
     */
    public Bundle processRequest(final Bundle bundle) {
        ServerType serverType;
        if (bundle == null) {
            return null;
        }
        serverType = (ServerType) bundle.getSerializable("SERVER_TYPE");
        if (serverType == null) {
            serverType = DEFAULT_SERVER_TYPE;
        }
        int timeout = bundle.getInt("TIMEOUT", DEF_TIMEOUT);
        if (timeout < 1) {
            timeout = DEF_TIMEOUT;
        }
        return executeRequest(serverType, bundle, timeout);
    }

    private Bundle executeRequest(final ServerType serverType, Bundle bundle, int timeout) {
        try {
            AbsServer absServer = null;
            if (mServersMap.containsKey(serverType)) {
                absServer = mServersMap.get(serverType);
            }

            // With no server for this type, the bundle comes back unchanged and no RESULT_PARAM is
            // added.
            if (absServer == null) {
                return bundle;
            }
            Request request = absServer.getRequest(bundle);
            final OkHttpClient okHttpClient = buildClient(timeout);

            // Try-with-resources closes the response even if parseResponse throws.
            try (Response response = okHttpClient.newCall(request).execute()) {
                RaveLog.d(TAG, "response code:" + response.code());
                bundle = absServer.parseResponse(bundle, response);
            } catch (Exception e) {
                RaveLog.e(TAG, "Unable to execute HTTP request", e);
                addNetworkErrorToBundle(bundle, e);
            }
        } catch (Exception e) {
            RaveLog.e(TAG, "Unable to execute HTTP request", e);
            addNetworkErrorToBundle(bundle, e);
        }
        return bundle;
    }

    /**
     * The timeout applies only to connecting, and a new client is built for each request.
     */
    private OkHttpClient buildClient(int timeout) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    private void addNetworkErrorToBundle(final Bundle bundle, final Exception e) {
        final ErrorEntity result;
        // The action's declared error class decides the entity type.
        final AbsNetworkAction action = (AbsNetworkAction) bundle.get("ACTION_PARAM");
        if (action != null && action.getErrorClass().equals(FacebookErrorEntity.class)) {
            result = new FacebookErrorEntity();
        } else {
            result = new ErrorEntity();
        }
        // 3 marks a network error
        result.getError().setCode(3);
        result.getError().setMessage(e.getMessage());
        bundle.putSerializable("RESULT_PARAM", result);
    }

    /**
     * A null server is ignored, and a repeated type replaces the earlier server.
     */
    public void addServerType(ServerType serverType, AbsServer absServer) {
        if (mServersMap == null) {
            mServersMap = new HashMap<>(ServerType.values().length);
        }
        if (absServer != null) {
            mServersMap.put(serverType, absServer);
        }
    }
}
