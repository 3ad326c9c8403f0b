/*
 * Root of the configuration that Gson maps from JSON: process switches, thresholds, per-app and
 * general rules, a package whitelist, and keyword URLs. Each SerializedName ties a field to its
 * JSON key. keywordsUrl stays a raw JsonArray.
 */
package com.obdaza.hola.cms.bean;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CMSConfigBean implements Serializable {
    @SerializedName("processControl")
    public ProcessControl processControl;

    @SerializedName("threshold")
    public ThresholdBean thresholdBean;

    @SerializedName("appRuleList")
    public RuleListBean appRuleList;

    @SerializedName("appWhiteList")
    public List<String> appWhiteList;

    @SerializedName("keywordsUrl")
    public JsonArray keywordsUrl;
}
