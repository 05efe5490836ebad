/*
 * The cloud's reply envelope {"code":0,"data":...,"total":n}, parsed by HttpCallback with Gson.
 */
package com.ixritec.machtalk.http;

public class Result<T> {
    private int code;
    private T data;
    private int total;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }
}
