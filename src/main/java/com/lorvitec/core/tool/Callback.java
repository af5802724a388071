/*
 * Single-method generic callback that receives one value of type T.
 */
package com.lorvitec.core.tool;

public interface Callback<T> {
    void execute(T param);
}
