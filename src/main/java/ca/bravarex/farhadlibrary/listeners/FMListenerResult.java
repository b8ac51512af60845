/*
 * Callback pair that reports success or error, each with an optional dictionary.
 */
package ca.bravarex.farhadlibrary.listeners;

import android.support.annotation.Nullable;

import ca.bravarex.farhadlibrary.FMDictionary;

public interface FMListenerResult
{
    void onSuccess(@Nullable FMDictionary dic);
    void onError(@Nullable FMDictionary dic);
}
