package com.elmeno.uhf.lib;

/**
 * Receives each batch of inventoried tags.
 */
public interface IUHFTagInventoryListener {
    void onReadingResult(TagInfo[] tagInfos);
}
