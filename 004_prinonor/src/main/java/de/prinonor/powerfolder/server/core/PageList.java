package de.prinonor.powerfolder.server.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a list for the JSON API. The page comes from the request parameters "page" (the
 * first page is 1) and "size" (default {@value #DEFAULT_PAGE_SIZE}); its description is the
 * "Pageable" object of the answer (totalElements, totalPages, first, last, size,
 * numberOfElements, number - the page counted from 0).
 */
public class PageList<T> {

    public static final int DEFAULT_PAGE_SIZE = 50;

    private final List<T> all;
    private int page = 1;
    private int pageSize = DEFAULT_PAGE_SIZE;

    public PageList(Collection<T> items) {
        this.all = items != null
            ? new ArrayList<>(items)
            : new ArrayList<>();
    }

    /**
     * Sets page and page size from the request parameters. Missing or
     * invalid values keep the first page and the default size.
     */
    public void applyPaging(String page, String size) {
        this.page = Math.max(1, parse(page, 1));
        int s = parse(size, DEFAULT_PAGE_SIZE);
        this.pageSize = s > 0 ? s : DEFAULT_PAGE_SIZE;
    }

    public void setPaging(String page, String size) {
        applyPaging(page, size);
    }

    public void paginate(String page, String size) {
        applyPaging(page, size);
    }

    public void applyParameters(String page, String size) {
        applyPaging(page, size);
    }

    public void setPage(String page, String size) {
        applyPaging(page, size);
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
    }

    public int getPageCount() {
        if (all.isEmpty()) {
            return 0;
        }
        return (int) ((all.size() + (long) pageSize - 1) / pageSize);
    }

    /**
     * @return the items of the current page.
     */
    public List<T> getPageItems() {
        long from = (long) (page - 1) * pageSize;
        if (from >= all.size()) {
            return Collections.emptyList();
        }
        int to = (int) Math.min(all.size(), from + pageSize);
        return Collections.unmodifiableList(all.subList((int) from, to));
    }

    public List<T> getItems() {
        return getPageItems();
    }

    public List<T> getPages() {
        return getPageItems();
    }

    /**
     * @return the description of the page, the "Pageable" of the answer.
     */
    public JSONObject toJSON() {
        int count = getPageCount();
        JSONObject json = new JSONObject();
        try {
            json.put("totalElements", all.size());
            json.put("totalPages", count);
            json.put("first", page <= 1);
            json.put("last", page >= count);
            json.put("size", pageSize);
            json.put("numberOfElements", getPageItems().size());
            json.put("number", page - 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public JSONObject getPageable() {
        return toJSON();
    }

    public JSONObject getPagination() {
        return toJSON();
    }

    private static int parse(String value, int defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
