package com.galvarex;

/**
 * Called once when an asynchronous request ends, with whether it succeeded.
 */
public interface AsyncResult
{
    void OnResult( boolean result );
}
