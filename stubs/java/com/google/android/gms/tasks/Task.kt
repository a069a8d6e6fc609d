// Stand-in for Google Play services Tasks: a task that is already finished, so each listener runs
// at once.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }
fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

class Task<T> private constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful get() = exception == null
    /**
     * forResult(null) reports success yet throws here, whereas Play services' getResult would
     * return null.
     */
    val result: T get() = value ?: throw IllegalStateException(exception)

    fun addOnSuccessListener(l: OnSuccessListener<T>): Task<T> { if (exception == null) l.onSuccess(result); return this }
    fun addOnFailureListener(l: OnFailureListener): Task<T> { exception?.let { l.onFailure(it) }; return this }
    fun addOnCompleteListener(l: OnCompleteListener<T>): Task<T> { l.onComplete(this); return this }

    companion object {
        @JvmStatic fun <T> forResult(value: T) = Task(value, null)
        @JvmStatic fun <T> forException(e: Exception) = Task<T>(null, e)
    }
}
