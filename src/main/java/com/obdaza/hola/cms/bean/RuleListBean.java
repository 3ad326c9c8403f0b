/*
 * Display-limit rules read from the appRuleList key: a list of per-package rules plus one general
 * rule with the same limit fields. The limit fields are boxed Integers, so a key missing from the
 * JSON leaves null rather than zero, and callers must tell the two apart.
 */
package com.obdaza.hola.cms.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RuleListBean implements Serializable {
    @SerializedName("appRule")
    public List<AppRule> appRule;
    /**
     * AppRule is an inner class, not a static one, so each instance is tied to an enclosing
     * RuleListBean.
     */
    public class AppRule implements Serializable {
        public String pkgName;//包名
        public String appDisableShowTime;//免打扰时间
        public Integer appOneDayMaxSize;//一天内可同时展示最大数量
        public Integer appRepeatTime;//一天内可重复展示最大条数
        public Integer appTimeInterval;//多长时间内只展示一条
    }
    @SerializedName("generalRule")
    public GeneralRule generalRule;

    public static class GeneralRule implements Serializable {
        public String appDisableShowTime;
        public Integer appOneDayMaxSize;
        public Integer appRepeatTime;
        public Integer appTimeInterval;
    }
}
