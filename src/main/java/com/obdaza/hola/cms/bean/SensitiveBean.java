package com.obdaza.hola.cms.bean;

import java.io.Serializable;

/**
 * Result holder with a Boolean flag, a model string and sensitive_keywords data of no fixed type.
 */
public class SensitiveBean implements Serializable {
    public Boolean flag;
    public String model;

    public Object sensitive_keywords;
}
