/*
 * Stand-in for the RxHttp library (rxhttp.RxHttp), which no registry serves here. It builds a GET or
 * a form POST on OkHttp, sends it on Schedulers.io() through the client kept by RxHttpPlugins and
 * parses the JSON answer with Gson. A form with a file goes as multipart/form-data, one without as
 * urlencoded. Setting: when the system property api.host is set (e.g. http://127.0.0.1:8975), every
 * request goes to that origin with its path and query kept.
 */
package rxhttp;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RxHttp {
    private final boolean post;
    private String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<String[]> params = new ArrayList<>();
    private final Map<String, File> files = new LinkedHashMap<>();

    private RxHttp(String url, boolean post) {
        this.url = url;
        this.post = post;
    }

    public static RxHttp get(String url) {
        return new RxHttp(url, false);
    }

    public static RxHttp postForm(String url) {
        return new RxHttp(url, true);
    }

    public RxHttp setUrl(String url) {
        this.url = url;
        return this;
    }

    public RxHttp addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public RxHttp addFile(String key, File file) {
        files.put(key, file);
        return this;
    }

    public RxHttp add(String key, Object value) {
        params.add(new String[]{key, String.valueOf(value)});
        return this;
    }

    public <T> Observable<T> asClass(Class<T> type) {
        return Observable.fromCallable(() -> {
            try (Response response = RxHttpPlugins.getOkHttpClient().newCall(buildRequest()).execute()) {
                String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + ": " + body);
                }
                T result = new Gson().fromJson(body, type);
                if (result == null) {
                    throw new IOException("empty response");
                }
                return result;
            }
        }).subscribeOn(Schedulers.io());
    }

    private Request buildRequest() {
        HttpUrl httpUrl = HttpUrl.get(url);
        String host = System.getProperty("api.host");
        if (host != null && !host.isEmpty()) {
            HttpUrl origin = HttpUrl.get(host);
            httpUrl = httpUrl.newBuilder().scheme(origin.scheme()).host(origin.host()).port(origin.port()).build();
        }
        Request.Builder builder = new Request.Builder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        if (!post) {
            HttpUrl.Builder query = httpUrl.newBuilder();
            for (String[] param : params) {
                query.addQueryParameter(param[0], param[1]);
            }
            return builder.url(query.build()).get().build();
        }
        RequestBody body;
        if (files.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (String[] param : params) {
                form.add(param[0], param[1]);
            }
            body = form.build();
        } else {
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (String[] param : params) {
                form.addFormDataPart(param[0], param[1]);
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                form.addFormDataPart(file.getKey(), file.getValue().getName(),
                        RequestBody.create(file.getValue(), MediaType.get("application/octet-stream")));
            }
            body = form.build();
        }
        return builder.url(httpUrl).post(body).build();
    }
}
