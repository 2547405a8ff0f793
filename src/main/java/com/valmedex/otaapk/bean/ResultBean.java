package com.valmedex.otaapk.bean;

/** The update server's answer, as far as its code. */
public class ResultBean {
    /**
     * Gson fills this by name; any other keys in the answer are dropped.
     */
    private int code;

    public int getCode() {
        return code;
    }
}
