package de.lornelor.skiresort.service.response;

/**
 * if an services has an empty dataobject,
 * use this class as DataType when instantiating this service
 */
public class EmptyResponseDataObject {
}
