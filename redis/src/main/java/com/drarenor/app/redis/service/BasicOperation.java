/*
 * Generic getter and setter pair for an operator object of type O.
 */
package com.drarenor.app.redis.service;

public interface BasicOperation<O> {
    O getOperator();
    void setOperator(O o);
}
