/*
 * Sends HTTP requests and reports the device's network state for the rest of the library. All
 * getResponse overloads funnel into the six-argument version, which builds a GET, path-style GET
 * or POST on one shared pooled client. While each request runs it is registered under a
 * caller-chosen session id, so that cancel can abort it from another thread. The static
 * gzip_enable flag changes how later POST bodies are sent. sendRequest and getStringFromGZIP stand
 * apart: the first uses its own client, and the second reads a response body whether or not it is
 * gzip-compressed.
 */
package com.obtazo.library.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mato.sdk.proxy.Proxy;
import com.obtazo.library.abs.AbsApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * http操作管理类
 */
public final class HttpManger {

    //网络连接状态
    public static enum NetWorkStatus {none, wifi, ethernet, bluetooth}

    //请求方式
    public static enum MethodType {post, get, restful}

    /**
     * These are matched against NetworkInfo.getTypeName(), so they must equal the platform's type
     * names exactly, including case.
     */
    private final static String WIFI = "WIFI";
    private final static String ETHERNET = "ETHERNET";
    private final static String BLUETOOTH_TETHER = "BLUETOOTH_TETHER";

    /**
     * Maps a session id to its running request so that cancel can find it; a second request under
     * the same id replaces the first, and only the later one can then be cancelled.
     */
    private final static ConcurrentHashMap<Integer, HttpRequestBase> requests = new ConcurrentHashMap<>();

    /**
     * A single client is shared by every getResponse call, and its thread-safe connection manager
     * lets several threads run requests at once.
     */
    private static final DefaultHttpClient httpClient;

    /**
     * Read on each POST, so changing it affects only requests built afterwards.
     */
    public static boolean gzip_enable = false;

    static {
        // The values are in milliseconds: up to 10 s to get a pooled connection, 20 s to connect
        // and 40 s of silence while reading.
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.protocol.allow-circular-redirects", true);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // 设置连接超时和 Socket 超时
        ConnManagerParams.setTimeout(params, 10000);
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 40000);
        // 设置我们的 HttpClient 支持 HTTP 和 HTTPS 两种模式
        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // 使用线程安全的连接管理来创建 HttpClient
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schReg), params);
        // This is checked once, when the class loads; if both conditions hold, every request on
        // the shared client is routed through the proxy at that host and port.
        if (AbsApplication.isMaaEnable() && Proxy.getAddress() != null)
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(Proxy.getAddress().getHost(), Proxy.getAddress().getPort()));
    }

    private HttpManger() {
    }

    /**
     * 判断网络是否可用
     *
     * @return
     */
    public static boolean isNetworkAvailable() {
        // Returns true when any network of any type is connected, so mobile data also counts here,
        // unlike in getNetWorkStatus.
        ConnectivityManager connectivity = (ConnectivityManager) AbsApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) // 获取网络连接管理的对象
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.isConnected())//调用该方法获取网络是否打开
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断网络是否在wifi状态
     *
     * @return
     */
    public static boolean isNetworkOnWifi() {
        // Only a connected network whose type name is exactly "WIFI" counts; a connected ethernet
        // link returns false.
        ConnectivityManager connectivity = (ConnectivityManager) AbsApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) // 获取网络连接管理的对象
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.getTypeName().equals(WIFI)) {
                        if (networkInfo.isConnected())//调用该方法获取网络是否打开
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断网络是否在以太网状态
     *
     * @return
     */
    public static boolean isNetworkOnEthernet() {
        ConnectivityManager connectivity = (ConnectivityManager) AbsApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) // 获取网络连接管理的对象
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.getTypeName().equals(ETHERNET)) {
                        if (networkInfo.isConnected())//调用该方法获取网络是否打开
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取网络状态
     *
     * @return
     */
    public static NetWorkStatus getNetWorkStatus() {
        // Ethernet wins at once, then bluetooth tether beats wifi: with wifi and a bluetooth
        // tether both connected, the result is bluetooth. A connected network of any other type,
        // such as mobile, still yields none.
        boolean is_wifi = false;
        boolean is_bluetooth_tether = false;
        ConnectivityManager connectivity = (ConnectivityManager) AbsApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) // 获取网络连接管理的对象
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo networkInfo : info) {
                    if (networkInfo.isConnected())//调用该方法获取网络是否打开
                    {
                        String type_name = networkInfo.getTypeName();
                        switch (type_name) {
                            case ETHERNET:
                                return NetWorkStatus.ethernet;
                            case WIFI:
                                is_wifi = true;
                                break;
                            case BLUETOOTH_TETHER:
                                is_bluetooth_tether = true;
                                break;
                        }
                    }
                }
                if (is_bluetooth_tether)
                    return NetWorkStatus.bluetooth;
                else if (is_wifi)
                    return NetWorkStatus.wifi;
            }
        }
        return NetWorkStatus.none;
    }


    /**
     * Without headers, the default method is POST; the overload that takes headers defaults to GET
     * instead.
     */
    public static HttpResponse getResponse(int session_id, String url, List<NameValuePair> params) throws Exception {
        return getResponse(session_id, url, null, params, MethodType.post);
    }


    /**
     * 获取响应内容，带请求类型
     *
     * @param url
     * @param params
     * @param method
     * @return
     * @throws Exception
     */
    public static HttpResponse getResponse(int session_id, String url, List<NameValuePair> params, MethodType method) throws Exception {
        return getResponse(session_id, url, null, params, method);
    }

    /**
     * 获取响应内容，带请求头，使用GET方式
     *
     * @param url
     * @param headers
     * @param params
     * @return
     * @throws Exception
     */
    public static HttpResponse getResponse(int session_id, String url, HashMap<String, String> headers, List<NameValuePair> params) throws Exception {
        return getResponse(session_id, url, headers, params, MethodType.get);
    }

    /**
     * 获取响应内容，带请求头和请求类型
     *
     * @param url
     * @param headers
     * @param params
     * @param method
     * @return
     * @throws Exception
     */
    public static HttpResponse getResponse(int session_id, String url, HashMap<String, String> headers, List<NameValuePair> params, MethodType method) throws Exception {
        return getResponse(session_id, url, headers, null, params, method);
    }


    /**
     * 获取响应内容，带请求头和请求类型
     *
     * @param url
     * @param headers
     * @param mpEntity
     * @param params
     * @param method
     * @return
     * @throws Exception
     */
    public static HttpResponse getResponse(int session_id, String url, HashMap<String, String> headers, HttpEntity mpEntity, List<NameValuePair> params, MethodType method) throws Exception {
        //设置请求路径
        HttpRequestBase request = null;
        HttpResponse httpResponse = null;
        // A restful request takes the path branch, and post or any other value goes to the POST
        // default.
        switch (method) {
            case get:
                // Names and values are URL-encoded as UTF-8, and a trailing '&' is kept. For
                // example, "/list" with a=1 and b="x y" gives "/list?a=1&b=x+y&". A null list adds
                // nothing, but an empty list leaves "/list?".
                StringBuilder sb = new StringBuilder(url);
                if (params != null) {
                    sb.append("?");
                    for (NameValuePair p : params) {
                        sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append("=").append(URLEncoder.encode(p.getValue(), "UTF-8")).append("&");
                    }
                }
                request = new HttpGet(sb.toString());
                break;
            case restful:
                //拼接请求参数，适用于RestFul方法，只包含参数值；每个值编码为一个路径段
                StringBuilder path = new StringBuilder(url);
                // The slash is added only when it is missing, so "/item" and "/item/" both give
                // "/item/" before the values.
                if (!url.endsWith("/"))
                    path.append("/");
                if (params != null)
                    for (NameValuePair p : params)
                        path.append(URLEncoder.encode(p.getValue(), "UTF-8").replace("+", "%20")).append("/");
                request = new HttpGet(path.toString());
                break;
            default:
                request = new HttpPost(url);
                if (gzip_enable) {
                    request.addHeader("Connection", "Keep-Alive");
                    request.addHeader("client-encoding", "gzip");
                }
                HttpEntity mEntity = null;
                // A caller-supplied entity takes precedence, and params is then ignored; with
                // neither, or with an empty list, the POST has no body.
                if (mpEntity != null)
                    mEntity = mpEntity;
                else if (params != null && !params.isEmpty()) {
                    if (gzip_enable) {
                        // Unlike the form entity, names are not encoded here, only values. For a=1
                        // and b="x y" the text is "a=1&b=x+y" after the trailing '&' is removed,
                        // and its UTF-8 bytes are then gzipped.
                        StringBuilder str = new StringBuilder();
                        for (NameValuePair np : params) {
                            str.append(np.getName()).append("=").append(URLEncoder.encode(np.getValue(), "UTF-8")).append("&");
                        }
                        str.deleteCharAt(str.lastIndexOf("&"));
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        GZIPOutputStream gzipStream = new GZIPOutputStream(out);
                        gzipStream.write(str.toString().getBytes(Charset.forName("UTF-8")));
                        // finish writes the gzip trailer into out; the bytes are complete only
                        // after this, before toByteArray is called.
                        gzipStream.finish();
                        gzipStream.close();
                        mEntity = new ByteArrayEntity(out.toByteArray());
                    } else mEntity = new UrlEncodedFormEntity(params, "UTF-8");
                }
                if (mEntity != null)
                    ((HttpPost) request).setEntity(mEntity);
                break;
        }
        //设置请求参数到缓存中
        requests.put(session_id, request);
        //添加请求头
        if (headers != null)
            addHeaders(headers, request);
        // Headers are added after the request is registered, so cancel can already reach it here;
        // caller headers sit alongside the two gzip headers and do not replace them.
        try {
            //执行请求
            httpResponse = httpClient.execute(request);
        } catch (Exception e) {
            // When the request was already aborted, for example by cancel, the exception is
            // swallowed, httpResponse stays null and the method returns null instead of throwing.
            if (!request.isAborted()) {
                request.abort();
                Log.i("nero", "Error Response: " + url + ":" + e.getMessage());
                throw e;
            }
        } finally {
            // Runs on success and on failure, so the id no longer maps to this request once the
            // call returns.
            requests.remove(session_id);
        }
        // Only status 200 counts as success; any other code, including other 2xx codes, goes to
        // the error path.
        if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200)
            return httpResponse;
        if (httpResponse != null) {
            try {
                // Reads the unused body of a non-200 response so that its connection can go back
                // to the shared pool before the exception is thrown.
                httpResponse.getEntity().consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (httpResponse != null)
            throw new Exception("网络异常:" + httpResponse.getStatusLine().getStatusCode() + ":" + url);
        return null;
    }

    /**
     * 获取响应内容
     *
     * @param url
     * @param headers
     * @param mpEntity
     * @return
     * @throws Exception
     */
    public static HttpResponse getResponse(int session_id, String url, HashMap<String, String> headers, HttpEntity mpEntity) throws Exception {
        return getResponse(session_id, url, headers, mpEntity, null, MethodType.post);
    }

    /**
     * 以RestFul方式获取响应
     *
     * @param url
     * @param headers 请求头
     * @param params  请求参数，仅值
     * @return
     */
    public static HttpResponse getResponseByRestful(int session_id, String url, HashMap<String, String> headers, List<NameValuePair> params) {
        // A failure gives null.
        try {
            // Any failure, including a non-200 status, is printed and turned into null, so callers
            // cannot tell errors apart here.
            return getResponse(session_id, url, headers, params, MethodType.restful);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private static void addHeaders(HashMap<String, String> headers, HttpRequestBase request) {
        Iterator<String> iIterator = headers.keySet().iterator();
        while (iIterator.hasNext()) {
            String key = iIterator.next();
            request.addHeader(key, headers.get(key));
        }
    }


    /**
     * Builds a new client on each call, with only a 10 s connect timeout and without the shared
     * proxy setting. The request is not registered, so cancel cannot stop it; every status is
     * returned as is, and any exception gives null.
     */
    public static HttpResponse sendRequest(String url, List<NameValuePair> nvps) {
        HttpResponse response = null;
        try {
            HttpParams conParameters = new BasicHttpParams();
            // 设置连接超时时间
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(conParameters,
                    timeoutConnection);
            HttpClient client = new DefaultHttpClient(conParameters);
            HttpPost post = new HttpPost(url);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
            post.setEntity(entity);
            response = client.execute(post);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Detects compression from the first two bytes of the body rather than from headers, then
     * decodes the text as UTF-8 either way. Returns null when reading fails; the three streams are
     * closed in the finally block.
     */
    public static String getStringFromGZIP(HttpResponse response) {
        InputStream is = null;
        BufferedInputStream bis = null;
        InputStreamReader isr = null;
        String result = null;
        try {
            is = response.getEntity().getContent();
            bis = new BufferedInputStream(is);
            // mark(2) lets reset rewind past the two peeked bytes, so the decoder still sees the
            // full stream, header included.
            bis.mark(2);
            //取前两个字节
            byte[] header = new byte[2];
            // An empty body gives -1, which keeps it on the uncompressed path.
            int headerRead = bis.read(header);
            //重置输入流
            bis.reset();
            //判断是否是GZIP格式
            int headerData = getShort(header);
            //Gzip 流 的前两个字节是 0x1f8b
            if (headerRead != -1 && headerData == 0x1f8b) {
                isr = new InputStreamReader(new GZIPInputStream(bis), "UTF-8");
            } else {
                isr = new InputStreamReader(bis, "UTF-8");
            }
            char[] data = new char[100];
            int readSize;
            StringBuilder sb = new StringBuilder();
            // Reads up to 100 chars per pass and stops on end of stream.
            while ((readSize = isr.read(data)) > 0) {
                sb.append(data, 0, readSize);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Joins two bytes big-endian: 0x1f and 0x8b give 0x1f00 | 0x8b = 0x1f8b.
     */
    private static int getShort(byte[] data) {
        return (data[0] << 8) | data[1] & 0xFF;
    }

    /**
     * Removes the entry first so that a second cancel for the same id does nothing, then hands the
     * abort to ThreadPoolManager instead of calling it on the caller's thread. getResponse then
     * sees an aborted request and returns null.
     */
    public static void cancel(int session_id) {
        if (requests != null) {
            final HttpRequestBase request = requests.get(session_id);
            if (request != null) {
                requests.remove(session_id);
                ThreadPoolManager.cacheExecute(new Runnable() {
                    @Override
                    public void run() {
                        request.abort();
                    }
                });
            }
        }
    }

    /**
     * Sets the same public static field that POST building reads.
     */
    public static void setGzip_enable(boolean gzip_enable) {
        HttpManger.gzip_enable = gzip_enable;
    }

}
