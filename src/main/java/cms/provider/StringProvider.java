package cms.provider;

import com.google.android.gms.tasks.Task;

/**
 * 同步或异步获取字符串的接口
 */
public interface StringProvider {

    /**
     * 同步获取字符串值。
     *
     * @return 当前值
     */
    String getValue();

    /**
     * 异步获取字符串值。
     *
     * @return Task 实例
     */
    Task<String> getValueAsync();

    /**
     * 设置监听器，用于结果回调
     *
     * @param listener 回调接口
     */
    void setListener(StringListener listener);

    /**
     * 结果监听器接口
     */
    interface StringListener {
        /**
         * 结果回调。
         *
         * @param result 字符串结果
         */
        void onResult(String result);
    }
}
