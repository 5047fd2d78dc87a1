/*
 * Suspending persistence for StoredUpdateState; readError is null unless an implementation
 * overrides it.
 */
package com.alnonor.appupdate.api

public interface UpdateStateStore {
    public suspend fun read(): StoredUpdateState

    public suspend fun write(snapshot: StoredUpdateState)

    public val readError: UpdateError?
        get() = null
}
