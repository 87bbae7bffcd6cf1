package de.lornelor.skiresort.service;

/**
 * Callback used to get the data downloaded by a GenericJsonService.
 */
public interface GenericJsonServiceCallback<U> {
    /**
     * Both methods run on the worker thread. The failure response may be null.
     */
    void jsonServiceEndedWithSuccess(String id, BaseResponse<U> response);
    void jsonServiceEndedWithFailure(String id, BaseResponse<U> response);
}
