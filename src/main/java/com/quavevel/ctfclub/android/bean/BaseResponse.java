package com.quavevel.ctfclub.android.bean;

/**
 * status must be set before isSuc is called, otherwise equals throws; only the exact,
 * case-sensitive "success" counts.
 */
public class BaseResponse {
    private String status;
    private String out;
    public boolean isSuc() {
        return status.equals("success");
    }
}
