package com.galvarex;

/**
 * Called once when an asynchronous request ends, with its result.
 */
public interface AsyncResultType<T>
{
    void OnResult( T result );
}
