package com.lantalin.secure.app.api.http.request;

import android.text.TextUtils;

import com.lantalin.secure.app.App;
import com.lantalin.secure.app.manager.MapManager;
import com.lantalin.secure.utils.StringUtils;
import com.google.gson.Gson;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.openudid.OpenUDID_manager;

/**
 * Wraps Request.Builder. build() always sends a POST whose body is the collected params as JSON,
 * whatever method was set earlier.
 */
public class JsonRequestBuilder {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private String url;
    private Map<String, Object> params;
    private Request.Builder builder;
    private StringBuilder sign;

    /**
     * Positional fields: version code, device id, client IP, latitude and longitude (%f prints six
     * decimals, so 0.0 becomes "0.000000"), then the city, province and district.
     */
    private static final String CLIENT_INFO_FORMAT ="{\"appVersion\":\"%1$d\",\"appPlatform\":\"android\",\"deviceCode\":\"%2$s\",\"clientIp\":\"%3$s\",\"latitude\":\"%4$f\",\"longitude\":\"%5$f\",\"city\":\"%6$s\",\"province\":\"%7$s\",\"district\":\"%8$s\"}";
    /**
     * Location, session values and device id are read here, so each builder keeps a snapshot from
     * the time it was constructed.
     */
    public JsonRequestBuilder() {
        super();
        params = new HashMap<String, Object>();
        builder = new Request.Builder();
        sign = new StringBuilder();
        initClientInfo();
    }


    private void initClientInfo(){
        MapManager.LocationInfo locationInfo = MapManager.getDefault().getLocationInfo();
        int versionCode = App.getInstance().getSession().getVersionCode();
        String deviceID = OpenUDID_manager.getOpenUDID();
        String clientIp = App.getInstance().getSession().getIp();
        // Without a location, the coordinates are 0.0 and the place names are empty.
        double latitude = locationInfo != null?locationInfo.latitude:0.0;
        double longitude = locationInfo != null?locationInfo.longitude:0.0;
        String city = locationInfo!=null?locationInfo.city:"";
        String province = locationInfo!=null?locationInfo.province:"";
        String district = locationInfo!=null?locationInfo.district:"";
        // Locale.CHINESE gives '.' as the decimal separator, so %f output stays valid in the JSON
        // text. Only the three place names are URL-encoded; the other values are inserted as they
        // are.
        String clientInfo = String.format(Locale.CHINESE, CLIENT_INFO_FORMAT,versionCode,deviceID,clientIp,latitude,longitude,encode(city),encode(province),encode(district));
        // This header is added at construction, so a later call to headers(Headers) removes it.
        addHeader("clientInfo",clientInfo);
    }

    private String encode(String in) {
        // The one-argument URLEncoder.encode uses the platform default charset and turns spaces
        // into '+'.
        return StringUtils.isEmpty(in) ?"":URLEncoder.encode(in);
    }


    public JsonRequestBuilder url(HttpUrl url) {
        builder.url(url);
        return this;
    }

    /**
     * Sets the URL target of this request.
     *
     * @throws IllegalArgumentException if {@code url} is not a valid HTTP or HTTPS URL. Avoid this
     *                                  exception by calling {@link HttpUrl#parse}; it returns null for invalid URLs.
     * @throws NullPointerException     if {@code url == null}.
     */
    public JsonRequestBuilder url(String url) {
        // Only this overload records the url field.
        this.url=url;
        builder.url(url);
        return this;
    }

    /**
     * Sets the URL target of this request.
     *
     * @throws IllegalArgumentException if the scheme of {@code url} is not {@code http} or
     *                                  {@code https}.
     */
    public JsonRequestBuilder url(URL url) {
        builder.url(url);
        return this;
    }



    /**
     * Sets the header named {@code name} to {@code value}. If this request already has any headers
     * with that name, they are all replaced.
     */
    public JsonRequestBuilder header(String name, String value) {
        builder.header(name, value);
        return this;
    }

    /**
     * Adds a header with {@code name} and {@code value}. Prefer this method for multiply-valued
     * headers like "Cookie".
     * <p>
     * <p>Note that for some headers including {@code Content-Length} and {@code Content-Encoding},
     * OkHttp may replace {@code value} with a header derived from the request body.
     */
    public JsonRequestBuilder addHeader(String name, String value) {
        builder.addHeader(name, value);
        return this;
    }

    public JsonRequestBuilder removeHeader(String name) {
        builder.removeHeader(name);
        return this;
    }

    /**
     * Removes all headers on this builder and adds {@code headers}.
     */
    public JsonRequestBuilder headers(Headers headers) {
        builder.headers(headers);
        return this;
    }

    /**
     * Sets this request's {@code Cache-Control} header, replacing any cache control headers already
     * present.
     */
    public JsonRequestBuilder cacheControl(CacheControl cacheControl) {
        builder.cacheControl(cacheControl);
        return this;
    }

    public JsonRequestBuilder head() {
        return method("HEAD", null);
    }

    public JsonRequestBuilder post(RequestBody body) {
        return method("POST", body);
    }

    public JsonRequestBuilder delete(RequestBody body) {
        return method("DELETE", body);
    }

    public JsonRequestBuilder delete() {
        return delete(RequestBody.create(null, new byte[0]));
    }

    public JsonRequestBuilder put(RequestBody body) {
        return method("PUT", body);
    }

    public JsonRequestBuilder addParam(String key, String value) {
        // A null or empty string is skipped, so the key is absent from the JSON. The numeric
        // overloads always store. A repeated key overwrites the earlier value.
        if(!TextUtils.isEmpty(value))
            params.put(key, value);
        return this;
    }

    public JsonRequestBuilder addParam(String key, int value) {
        params.put(key, value);
        return this;
    }

    public JsonRequestBuilder addParam(String key, long value) {
        params.put(key, value);
        return this;
    }

    public JsonRequestBuilder addParam(String key, float value) {
        params.put(key, value);
        return this;
    }

    public JsonRequestBuilder addParam(String key, double value) {
        params.put(key, value);
        return this;
    }

    public JsonRequestBuilder addParam(String key, Double value) {
        if(value!=null) {
            params.put(key, value);
        }
        return this;
    }

    public JsonRequestBuilder addParams(Map<String, String> params) {
        if (params != null)
            this.params.putAll(params);
        return this;
    }

    public JsonRequestBuilder addObjectParams(Map<String, Object> params) {
        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                // Values are stored through toString(), so a null value throws
                // NullPointerException.
                this.params.put(key, params.get(key).toString());
            }
        }
        return this;
    }

    public JsonRequestBuilder addSign(String param) {
        if (param != null)
            this.sign.append(param);
        return this;
    }

    public JsonRequestBuilder addSign(String sign, int i) {
        if (sign != null)
            this.sign.insert(i, sign);
        return this;
    }

    public JsonRequestBuilder patch(RequestBody body) {
        return method("PATCH", body);
    }

    /**
     * Sets the method for this request.
     * For example, if {@code body} is null, this method must not be "POST", "PUT" or "PATCH".
     */
    public JsonRequestBuilder method(String method, RequestBody body) {
        builder.method(method, body);
        return this;
    }

    /**
     * Attaches {@code tag} to the request. It can be used later to cancel the request. If the tag
     * is unspecified or null, the request is canceled by using the request itself as the tag.
     */
    public JsonRequestBuilder tag(Object tag) {
        builder.tag(tag);
        return this;
    }

    /**
     * Create the request as a POST with the collected params as JSON body.
     */
    public Request build() {
        Gson gson = new Gson();
        if(sign.length() != 0) {
            // The MD5 is taken over the sign pieces in the order they were added, and it
            // overwrites any param named "sign". When nothing was added, no sign key is sent.
            params.put("sign",StringUtils.md5(sign.toString()));
        }
        RequestBody body = RequestBody.create(JSON, gson.toJson(params));
        // post() replaces any method set earlier through head, put, delete, patch or method.
        return builder.post(body).build();
    }
}
