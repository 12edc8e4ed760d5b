// Stand-in for the Baidu search SDK's PoiResult: one page of the places found; see README.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
    private final int total;
    private final int pages;
    private final int pageNum;
    private final int capacity;
    private List<PoiInfo> page;

    /** Page pageNum (from 0) of capacity places out of all found. */
    PoiResult(List<PoiInfo> all, int pageNum, int capacity) {
        this.total = all.size();
        this.capacity = capacity;
        this.pageNum = pageNum;
        this.pages = capacity > 0 ? (total + capacity - 1) / capacity : 0;
        int from = pageNum * capacity;
        if (capacity > 0 && pageNum >= 0 && from < total) {
            page = all.subList(from, Math.min(total, from + capacity));
            error = ERRORNO.NO_ERROR;
        }
    }

    public List<PoiInfo> getAllPoi() {
        return page;
    }

    public int getTotalPoiNum() {
        return total;
    }

    public int getTotalPageNum() {
        return pages;
    }

    public int getCurrentPageNum() {
        return pageNum;
    }

    public int getCurrentPageCapacity() {
        return capacity;
    }
}
