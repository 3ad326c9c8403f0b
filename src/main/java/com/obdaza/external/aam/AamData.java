/*
 * Serializable data shapes for per-package AAM settings. The remote and default wrappers each hold
 * a list of packages, each package holds lists of country and language rules, and each rule
 * carries enable, install and active as ints. The Cy and Lng classes each pair a package name with
 * enable, install and active values for the country or the language side.
 */
package com.obdaza.external.aam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AamData implements Serializable {
    public static class AAMRemoteData implements Serializable {
        /**
         * Unlike the nested config lists, this list starts as null until it is assigned.
         */
        public List<PackageData> AAM_remote_config;
    }

    public static class AAMDefaultData implements Serializable {
        public List<PackageData> AAM_default_config;
    }

    public static class PackageData implements Serializable {
        public String packageName;
        /**
         * configData and both of its lists start out non-null, so a new PackageData can be filled
         * in without null checks.
         */
        public ConfigData configData = new ConfigData();
    }

    public static class ConfigData implements Serializable {
        public List<CountryData> countryData = new ArrayList<>();
        public List<LanguageData> langData = new ArrayList<>();
    }

    public static class CountryData implements Serializable {
        public String country;
        public int enable;
        public int install;
        public int active;
    }

    public static class LanguageData implements Serializable {
        public String lang;
        public int enable;
        public int install;
        public int active;
    }

    public static class PackageCyData implements Serializable {
        public String packageName;
        public int enableCy;
        public int installCy;
        public int activeCy;
    }

    public static class PackageLngData implements Serializable {
        public String packageName;
        public int enableLng;
        public int installLng;
        public int activeLng;
    }
}
