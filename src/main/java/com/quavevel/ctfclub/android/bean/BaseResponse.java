package com.quavevel.ctfclub.android.bean;

/**
 * status must be set before isSuccess is called, otherwise equals throws; only the exact,
 * case-sensitive "success" counts.
 */
public class BaseResponse {
    private String status;
    private String out;
    public boolean isSuccess() {
        return status.equals("success");
    }
}
