package com.ixderen.guren.api;

import C1.l_2;

import W1.d_2;

import j2.o_2;
import j2.p_2;
import j2.u_2;
import j2.v_2;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import k2.b_2;

import y2.L_2;
import y2.Q_2;
import y2.S_2;
import y2.i_2;
import y2.m;
import y2.x_2;

import z2.a_2;

public class RetrofitClient {
    /**
     * Loopback on port 5177. The trailing slash is required by the check in buildRetrofit.
     */
    public static final String BASE_URL = "http://127.0.0.1:5177/";
    private static S_2 retrofit;

    private static S_2 buildRetrofit() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        u_2 clientBuilder = new u_2();
        TimeUnit unit = TimeUnit.SECONDS;
        d_2.f("unit", unit);
        // Three durations of 30, 60 and 30 seconds, set on the builder fields r, s and t.
        clientBuilder.r = b_2.b(30L, unit);
        clientBuilder.s = b_2.b(60L, unit);
        clientBuilder.t = b_2.b(30L, unit);
        v_2 client = new v_2(clientBuilder);
        L_2 platform = L_2.c;
        List converterFactories = new ArrayList<>();
        List<y2.d_2> emptyList = Collections.emptyList();
        o_2 urlBuilder = new o_2();
        urlBuilder.d(null, "http://127.0.0.1:5177/");
        p_2 baseUrl = urlBuilder.a();
        List<String> pathSegments = baseUrl.f;
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
        }
        l_2 gson = new l_2();
        converterFactories.add(new a_2(gson));
        Executor callbackExecutor = platform.a();
        List<y2.d_2> callAdapterFactories = new ArrayList<>(emptyList);
        m defaultCallAdapterFactory = new m(callbackExecutor);
        // When platform.a is set, the platform adds one extra call adapter factory before the
        // default and one extra converter after the others.
        int platformFlag = platform.a ? 1 : 0;
        callAdapterFactories.addAll(platformFlag != 0 ? Arrays.asList(new y2.d_2[]{i_2.a, defaultCallAdapterFactory}) : Collections.singletonList(defaultCallAdapterFactory));
        // Capacity covers the added converters, the built-in one, and the platform one when the
        // flag is set. Here that is 1 + 1 + 1 = 3.
        List allConverterFactories = new ArrayList<>(converterFactories.size() + 1 + platformFlag);
        y2.b_2 builtInConverter = new y2.b_2();
        builtInConverter.a = true;
        // The built-in converter goes first, ahead of the added ones. The lists are searched in
        // order, so reordering changes which factory handles a type.
        allConverterFactories.add(builtInConverter);
        allConverterFactories.addAll(converterFactories);
        allConverterFactories.addAll(platformFlag != 0 ? Collections.singletonList(x_2.a) : Collections.emptyList());
        return new S_2(client, baseUrl, Collections.unmodifiableList(allConverterFactories), Collections.unmodifiableList(callAdapterFactories), callbackExecutor);
    }

    /**
     * The shared instance is built only on the first call. If building throws, retrofit stays null
     * and the next call tries again.
     */
    public static ApiService getApiService() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (retrofit == null) {
            retrofit = buildRetrofit();
        }
        S_2 instance = retrofit;
        instance.getClass();
        if (!ApiService.class.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
        // Walks ApiService and all of its super-interfaces. A type parameter anywhere in that
        // hierarchy throws before any proxy is made.
        ArrayDeque arrayDeque = new ArrayDeque(1);
        arrayDeque.add(ApiService.class);
        while (!arrayDeque.isEmpty()) {
            Class cls = (Class) arrayDeque.removeFirst();
            if (cls.getTypeParameters().length != 0) {
                StringBuilder sb = new StringBuilder("Type parameters are unsupported on ");
                sb.append(cls.getName());
                if (cls != ApiService.class) {
                    sb.append(" which is an interface of ");
                    sb.append(ApiService.class.getName());
                }
                throw new IllegalArgumentException(sb.toString());
            }
            Collections.addAll(arrayDeque, cls.getInterfaces());
        }
        // When instance.g is true, every non-static declared method goes through instance.b before
        // the proxy is built. Default methods are skipped if platform.a is set.
        if (instance.g) {
            L_2 platform = L_2.c;
            for (Method method : ApiService.class.getDeclaredMethods()) {
                if ((!platform.a || !method.isDefault()) && !Modifier.isStatic(method.getModifiers())) {
                    instance.b(method);
                }
            }
        }
        // A new proxy is made on every call, but all proxies share the same built instance.
        return (ApiService) Proxy.newProxyInstance(ApiService.class.getClassLoader(), new Class[]{ApiService.class}, new Q_2(instance));
    }

    public static String getBaseUrl() {
        return BASE_URL;
    }
}
