package partner.api;

import okhttp3.Call;

/** The answer of a request, its body read as T (the type argument of the implementing class). */
public interface ObjectCallback<T> {
    void onError(Call call, int code, String message);

    void onSuccess(Call call, T result);
}
