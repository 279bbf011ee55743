// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), which our
// registries do not serve: a finished result (success, canceled or failure) handed to each listener
// as it is added, with only the members BarcodeFoodActivity calls.
package com.google.android.gms.tasks;

public final class Task<T> {
    public interface OnSuccessListener<T> { void onSuccess(T result); }
    public interface OnCanceledListener { void onCanceled(); }
    public interface OnFailureListener { void onFailure(Exception error); }

    private final T result;
    private final Exception error;
    private final boolean canceled;

    private Task(T result, Exception error, boolean canceled) {
        this.result = result;
        this.error = error;
        this.canceled = canceled;
    }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null, false); }
    public static <T> Task<T> forFailure(Exception error) { return new Task<>(null, error, false); }
    public static <T> Task<T> forCanceled() { return new Task<>(null, null, true); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (!canceled && error == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        if (canceled) listener.onCanceled();
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) listener.onFailure(error);
        return this;
    }
}
