package com.brasavel.capsule.bean;

/**
 * Server envelope: code ("1" means success, other values are error codes), a message and the
 * payload of type T.
 */
public class ReturnBean<T> {

    private String code;
    private String message;
    private T object;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getObject() {
        return object;
    }

    @Override
    public String toString() {
        return "ReturnBean{code=" + code + ", message=" + message + ", object=" + object + '}';
    }
}
