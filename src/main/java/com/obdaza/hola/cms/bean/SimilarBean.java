package com.obdaza.hola.cms.bean;

import java.io.Serializable;

/**
 * Result holder with a Boolean flag, an identification string, a Float result and a message.
 */
public class SimilarBean implements Serializable {
    public Boolean flag;
    public String identification;
    public Float result;
    public String message;
}
