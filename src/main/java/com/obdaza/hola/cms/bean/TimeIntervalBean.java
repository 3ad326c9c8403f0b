package com.obdaza.hola.cms.bean;

import java.io.Serializable;

/**
 * A time window given as start and end strings.
 */
public class TimeIntervalBean implements Serializable {
    public String start;
    public String end;
}
