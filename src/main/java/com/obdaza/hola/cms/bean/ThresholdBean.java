package com.obdaza.hola.cms.bean;

import java.io.Serializable;

/**
 * Two threshold ranges, one for repeated messages and one for images. Each range has boxed start
 * and end bounds, which are null when absent, plus an int condition that defaults to zero.
 */
public class ThresholdBean implements Serializable{

    public MessageRepeat messageRepeat;

    public class MessageRepeat implements Serializable {
        public Double thresholdStart;
        public Double thresholdEnd;
        public int condition;
    }

    public Image image;
    public class Image implements Serializable{
        public Double thresholdStart;
        public Double thresholdEnd;
        public int condition;
    }


}
