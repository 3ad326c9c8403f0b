/*
 * Callbacks for a load's data, failure, start, finish and cancellation.
 */
package app.image;

public interface ImageLoadListener {
    void onDataLoaded(int id, byte[] data);

    void onDataFailed(int id, byte[] data, Throwable e);

    void onStart();

    void onFinish();

    void onCancel();
}
