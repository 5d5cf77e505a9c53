/*
 * Sends Volley requests over an OkHttp client tuned by one timeout in seconds. The constructor
 * builds and starts the queue, so add works at once; a positive timeout bounds every phase and
 * allows a single attempt, while zero or less only caps DNS and lets Volley retry.
 */
package com.caltanix.sdk.internal.networkutils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.caltanix.sdk.internal.OkHttpStack;
import com.caltanix.sdk.internal.TimeoutDns;
import com.caltanix.sdk.utils.LogUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/**
 * @description 用于管理不同的OkHttpClient实例
 */
public class CreateOkHttpClient {
    private OkHttpClient client;
    private RequestQueue requestQueue;
    private int connectTimeOut;
    public final int DNS_TIME_OUT = 10;

    public CreateOkHttpClient(Context context,int connectTimeOut) {
        this.connectTimeOut =  connectTimeOut;
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024); // 1MB cap

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        LogUtil.terminal(LogUtil.LogType.d,null,"CreateOkHttpClient", "init:");
        if (connectTimeOut > 0){
            LogUtil.terminal(LogUtil.LogType.d,null,"CreateOkHttpClient", "callTimeout:" + connectTimeOut);

            // With 5, the connect, read and write phases, the whole call and the DNS lookup are
            // each capped at 5 seconds.
            builder.connectTimeout(connectTimeOut, TimeUnit.SECONDS)
                    .readTimeout(connectTimeOut, TimeUnit.SECONDS)
                    .writeTimeout(connectTimeOut, TimeUnit.SECONDS)
                    .callTimeout(connectTimeOut, TimeUnit.SECONDS)
                    .dns(new TimeoutDns(Dns.SYSTEM, connectTimeOut, TimeUnit.SECONDS));

        }else {
            builder.dns(new TimeoutDns(Dns.SYSTEM, DNS_TIME_OUT, TimeUnit.SECONDS));

        }
        client = builder.build();
        BasicNetwork network = new BasicNetwork(new OkHttpStack(client));
        // Four cores give 5 dispatch threads; one or two cores still get the floor of 4.
        int threadPoolSize = Math.max(Runtime.getRuntime().availableProcessors() + 1, 4);
        requestQueue = new RequestQueue(cache, network, threadPoolSize);
        requestQueue.start();
    }

    public <T> void add(Request<T> request) {
        if (requestQueue == null) {
            return;
        }
        if (connectTimeOut > 0){
            // A timeout of 5 becomes 5000 ms with no retry.
            request.setRetryPolicy(new DefaultRetryPolicy(connectTimeOut * 1000,0,1f));
        }else{
            // The first attempt gets 20 s, with up to 3 retries; a multiplier of 1 makes Volley
            // double the timeout on each retry.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,3,1f));
        }
        if (requestQueue != null) {
            requestQueue.add(request);
        }
    }
}
