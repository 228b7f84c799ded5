/*
 * Runs one prepared HTTP request on its own thread and hands the outcome to a Callback: the
 * response body as text goes to onSuccess and any exception goes to onFailure, both called on this
 * worker thread. Each run builds a fresh DefaultHttpClient with 30-second timeouts and, when the
 * active network is mobile, the system default proxy. It then shuts down that client's connection
 * manager. Create the thread with the request, the callback and a Context, then call start.
 */
package com.nearme.gamecenter.open.core.util;

import android.content.Context;
import android.net.Proxy;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WorkThread extends Thread {
    private static final String TAG = "WorkThread";
    private Callback mCallback;
    private HttpUriRequest mHttpUriRequest;
    /**
     * Held as a boxed Integer because setParameter takes an Object. The client reads it back as an
     * int of milliseconds: 30 * 1000 = 30000, so 30 seconds for both connecting and reading.
     */
    private Object OPPO_DEFAUTL_CONNECTION_TIME_OUT = 30 * 1000;
    private Context mContext;
    private boolean isNeedCloseCCMAfterConnect = true;

    /**
     * 构造使用 ThreadSafeClientConnManager 的 connection-manager，注册 http 与 https
     * 
     * @return
     */

    private final ClientConnectionManager makeCCM() {
        SchemeRegistry sr = new SchemeRegistry();
        // Plain sockets on port 80 for http, and the default SSL socket factory on port 443 for
        // https.
        sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        sr.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new ThreadSafeClientConnManager(new BasicHttpParams(), sr);
    }

    private HttpParams getDefaultHttpParams() {
        BasicHttpParams params = new BasicHttpParams();

        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, OPPO_DEFAUTL_CONNECTION_TIME_OUT);
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, OPPO_DEFAUTL_CONNECTION_TIME_OUT);

        if (Util.isMobileActive(mContext)) {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            // A null default host means no proxy is configured, and the request goes direct.
            if (proxyHost != null) {
                HttpHost proxy = new HttpHost(proxyHost, proxyPort);
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
                Util.dout(TAG, "client use proxy: " + proxyHost + ":" + proxyPort);
            }
        }
        return params;
    }

    public WorkThread(HttpUriRequest httpUriRequest, Callback callback, Context context) {

        this.mHttpUriRequest = httpUriRequest;
        this.mContext = context;
        this.mCallback = callback;
    }

    @Override
    public void run() {
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient(getDefaultHttpParams());
        try {
            HttpResponse httpResponse = defaultHttpClient.execute(mHttpUriRequest);
            HttpEntity httpEntity = httpResponse.getEntity();
            // A response without an entity makes EntityUtils.toString throw. An exception thrown
            // by onSuccess itself is also caught, so onFailure can follow onSuccess.
            mCallback.onSuccess(EntityUtils.toString(httpEntity));
        } catch (Exception e) {
            handException(e);
        } finally {
            if (isNeedCloseCCMAfterConnect && defaultHttpClient != null) {
                ClientConnectionManager ccm = defaultHttpClient.getConnectionManager();
                if (ccm != null) {
                    // Shutting down closes this client's pooled connections; each run owns its own
                    // client, so other requests are not touched.
                    ccm.shutdown();
                }
            }
        }

    }

    private void handException(Exception e) {
        mCallback.onFailure(e);
    }

    public static abstract class Callback {
        public abstract void onSuccess(String message);

        public abstract void onFailure(Exception e);
    }
}
