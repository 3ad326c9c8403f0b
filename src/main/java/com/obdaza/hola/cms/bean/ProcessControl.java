package com.obdaza.hola.cms.bean;

import java.io.Serializable;

/**
 * A flat set of integer controls, one per processing stage, nested under the processControl key of
 * CMSConfigBean.
 */
public class ProcessControl implements Serializable {
    public int appControl;
    public int appTimeIntervalControl;
    public int appOneDayMaxControl;
    public int appDisableShowTimeControl;
    public int appRepeatControl;
    public int imageControl;
    public int msgQualityControl;
    public int keywordsControl;
    public int whiteMsgControl;
}
