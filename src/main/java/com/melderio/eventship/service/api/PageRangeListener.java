/*
 * Callback contract that receives a page size and an item count.
 */
package com.melderio.eventship.service.api;

public interface PageRangeListener {
    void onPageRange(int page_size,int count);
}
