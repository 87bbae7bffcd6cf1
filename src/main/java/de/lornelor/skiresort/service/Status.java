/*
 * Holds a response code and an optional error list; statusCode has no setter here and is read
 * through getStatusCode.
 */
package de.lornelor.skiresort.service;

import java.util.List;

/**
 * Status of a service response. Code 0 means success.
 */
public class Status {

    int statusCode;
    private List<String> errors;

    public Status() {}

    public int getStatusCode() {
        return statusCode;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
