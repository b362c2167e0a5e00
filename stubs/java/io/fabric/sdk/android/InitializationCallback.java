// Stand-in for the Fabric SDK, which no registry here serves: the callback that
// Fabric.Builder.initializationCallback(...) takes.
package io.fabric.sdk.android;

public interface InitializationCallback<T> {

    void success(T fabric);

    void failure(Exception e);
}
