package veltafen;

/**
 * Told how many bytes were written since the last call.
 */
public interface IStreamListener {

    void counterChanged(int delta);
}
