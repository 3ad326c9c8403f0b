/*
 * Serializable holder for a single integer algorithm-control value.
 */
package com.obdaza.hola.cms.bean;

import java.io.Serializable;

public class AlgorithmControlBean implements Serializable {
    public int algorithmControl;
}
