// Stand-in for the Google Play services Task: its result is known when it is made, so listeners run at once.
package com.google.android.gms.tasks

class Task<TResult> internal constructor(
    private val result: TResult?,
    private val exception: Exception?
) {

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        if (exception == null) listener.onSuccess(result as TResult)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        if (exception != null) listener.onFailure(exception)
        return this
    }
}
