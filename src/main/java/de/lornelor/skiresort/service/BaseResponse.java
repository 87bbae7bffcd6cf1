/*
 * Generic holder pairing a service's parsed payload with its Status; both start null and are
 * filled only through the setters.
 */
package de.lornelor.skiresort.service;

/**
 * The result of a service: the parsed data and, if any, a status. A null status counts as success.
 */
public class BaseResponse<T> {

    private T data;
    private Status status;

    public BaseResponse() {}

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
