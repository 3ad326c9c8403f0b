/*
 * Holds a serializable switch for a process and answers whether a given target is closed. The
 * state field selects the kind of check: each query answers true only for its own state value. The
 * query then matches the channel, API class name and method or data type against publishSwitch and
 * invokeSwitch. The nested switch classes hold the lists and do the membership checks, treating
 * null lists and empty names as no match.
 */
package com.transsion.apiinvoke.ipc;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public final class SwitchConfig implements Serializable {

    private static final long serialVersionUID = -7246650522638543533L;

    /**
     * 0表示开放，1关闭整个进程，2关闭指定二级类型，3关闭指定Api，4关闭指定Api + dataType
     */
    public int state;
    /**
     * 指定进程
     */
    public String process;
    /**
     * 接口开放版本
     */
    public List<String> versions;
    /**
     * 指定到IAPIInvoke被调用
     */
    public InvokeSwitch invokeSwitch;
    /**
     * 指定到IAPIPublish被调用
     */
    public HostItemSwitch publishSwitch;

    public boolean isChannelClosed(String secondLevelType) {
        // Channel checks apply only at state 2, and either switch naming the channel closes it.
        // For example, publishSwitch.channel "x" closes "x" even if invokeSwitch names another
        // channel.
        if (state != 2) {
            return false;
        }
        if (publishSwitch != null
                && TextUtils.equals(publishSwitch.channel, secondLevelType)) {
            return true;
        }
        if (invokeSwitch != null
                && TextUtils.equals(invokeSwitch.channel, secondLevelType)) {
            return true;
        }
        return false;
    }

    public boolean isProcessClosed() {
        return state == 1;
    }

    public boolean isServiceClosed(String secondLevelType, String apiClsName) {
        // At state 3, publishSwitch must match both the channel and the API name. invokeSwitch
        // must match the channel and list the API among its services.
        if (state != 3) {
            return false;
        }
        if (publishSwitch != null
                && TextUtils.equals(publishSwitch.channel, secondLevelType)
                && TextUtils.equals(publishSwitch.apiName, apiClsName)) {
            return true;
        }
        if (invokeSwitch != null
                && TextUtils.equals(invokeSwitch.channel, secondLevelType)
                && invokeSwitch.containService(apiClsName)) {
            return true;
        }
        if (isServiceItemClosed(secondLevelType, apiClsName, null)) {
            return true;
        }
        return false;
    }

    public boolean isServiceItemClosed(String secondLevelType, String apiClsName, String dataType) {
        // At state 4, publishSwitch must match the channel, the API name and the data type. For
        // invokeSwitch, the dataType argument is looked up as a method name under the matching
        // API.
        if (state != 4) {
            return false;
        }
        if (publishSwitch != null
                && TextUtils.equals(publishSwitch.channel, secondLevelType)
                && TextUtils.equals(publishSwitch.apiName, apiClsName)
                && publishSwitch.containDataType(dataType)) {
            return true;
        }
        if (invokeSwitch != null
                && invokeSwitch.containApiMethod(apiClsName, dataType)) {
            return true;
        }
        return false;
    }

    /**
     * Names one publisher API in one channel and the data types listed for it.
     */
    public static final class HostItemSwitch implements Serializable {
        private static final long serialVersionUID = -2969255395085189809L;
        /**
         * 指定二级类型
         */
        public String channel;
        /**
         * IPublisher实现类的类名
         */
        public String apiName;
        /**
         * dataType的全路径类名
         */
        public List<String> dataTypes;

        public boolean containDataType(String dataType) {
            // A null or empty data type never matches, even when dataTypes is non-null.
            if (TextUtils.isEmpty(dataType)) {
                return false;
            }
            if (dataTypes == null) {
                return false;
            }
            if (dataTypes.contains(dataType)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Names a channel and the API services in it, each with its own method list.
     */
    public static final class InvokeSwitch implements Serializable {
        private static final long serialVersionUID = 6537947900818021296L;
        /**
         * 指定二级类型
         */
        public String channel;
        /**
         * IAPIInvoke实现类的类名
         */
        public List<ApiServiceSwitch> apiService;

        public boolean containApiMethod(String apiClsName, String methodName) {
            if (apiService == null) {
                return false;
            }
            // Returns true on the first service whose name matches and whose method list holds the
            // name. If one entry with a given apiName lacks the method, a later entry with the
            // same apiName is still checked.
            for (ApiServiceSwitch t : apiService) {
                if (TextUtils.equals(t.apiName, apiClsName)
                        && t.containMethod(methodName)) {
                    return true;
                }
            }
            return false;
        }

        public boolean containService(String apiClsName) {
            if (apiService == null) {
                return false;
            }
            // Matches by name only and ignores each entry's methods, so a service with a null
            // method list still counts.
            for (ApiServiceSwitch t : apiService) {
                if (TextUtils.equals(t.apiName, apiClsName)) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasApiService() {
            // False for both a null list and an empty list.
            return apiService != null && !apiService.isEmpty();
        }
    }

    /**
     * Pairs an API class name with the method names listed for it.
     */
    public static final class ApiServiceSwitch implements Serializable {
        private static final long serialVersionUID = -282507951163907909L;
        /**
         * IAPIInvoke实现类的类名
         */
        public String apiName;
        /**
         * 方法名列表
         */
        public List<String> methods;

        public boolean containMethod(String methodName) {
            // A null or empty method name never matches.
            if (TextUtils.isEmpty(methodName)) {
                return false;
            }
            if (methods == null) {
                return false;
            }
            if (methods.contains(methodName)) {
                return true;
            }
            return false;
        }
    }
}
