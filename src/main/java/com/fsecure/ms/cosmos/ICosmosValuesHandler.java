package com.fsecure.ms.cosmos;

/**
 * Applies the merged remote values to one part of the app; false when they couldn't be applied.
 */
public interface ICosmosValuesHandler {
    boolean applyValues(CosmosMergedValues values);
}
