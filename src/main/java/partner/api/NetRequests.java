package partner.api;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import app.common.AppUtil;
import app.common.PtLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Asynchronous JSON requests to the partner server. */
public class NetRequests {
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** Posts body as JSON; an HTTP error or a failed call reaches onError, a reply body onSuccess. */
    public static <T> void postJson(String url, Object body, final ObjectCallback<T> callback) {
        okhttp3.Request request = new okhttp3.Request.Builder().url(url)
                .post(RequestBody.create(JSON, AppUtil.toJson(body))).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                PtLog.logWarning("NetRequests", "post fail " + e);
                callback.onError(call, -1, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String text = response.body() != null ? response.body().string() : null;
                    if (!response.isSuccessful()) {
                        callback.onError(call, response.code(), response.message());
                        return;
                    }
                    T result;
                    try {
                        result = new Gson().fromJson(text, resultType(callback));
                    } catch (RuntimeException e) {
                        callback.onError(call, -1, e.toString());
                        return;
                    }
                    callback.onSuccess(call, result);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static Type resultType(ObjectCallback<?> callback) {
        for (Type type : callback.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == ObjectCallback.class) {
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }
}
