/*
 * Callback with one method that takes an optional dictionary when something completes.
 */
package ca.bravarex.farhadlibrary.listeners;

import android.support.annotation.Nullable;

import ca.bravarex.farhadlibrary.FMDictionary;

public interface FMListenerGeneral
{
    void onRun(@Nullable FMDictionary dic);
}
