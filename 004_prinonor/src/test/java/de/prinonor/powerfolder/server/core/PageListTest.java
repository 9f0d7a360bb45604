/*
 * Pages a list of seven numbers, with the page number and size passed as strings. The page number
 * is 1-based on input but 0-based in the pageable JSON. Invalid input falls back to the first page
 * at the default size.
 */
package de.prinonor.powerfolder.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PageListTest {

    private final List<Integer> seven = Arrays.asList(1, 2, 3, 4, 5, 6, 7);

    @Test
    void lastPageHoldsTheRest() {
        PageList<Integer> list = new PageList<>(seven);
        // Page 3 of size 3 starts at index 6, so it holds only 7; totalPages is ceil(7/3) = 3, and
        // the 0-based number is 2.
        list.applyPaging("3", "3");
        assertEquals(List.of(7), list.getPageItems());
        JSONObject pageable = list.getPageable();
        assertEquals(7, pageable.getInt("totalElements"));
        assertEquals(3, pageable.getInt("totalPages"));
        assertEquals(2, pageable.getInt("number"));
        assertEquals(1, pageable.getInt("numberOfElements"));
        assertFalse(pageable.getBoolean("first"));
        assertTrue(pageable.getBoolean("last"));
    }

    @Test
    void invalidParametersGiveTheFirstPageOfDefaultSize() {
        PageList<Integer> list = new PageList<>(seven);
        // A non-numeric page and a negative size give the default size on the first page; getItems
        // still returns the whole list.
        list.applyPaging("x", "-4");
        assertEquals(PageList.DEFAULT_PAGE_SIZE, list.getPageSize());
        assertEquals(seven, list.getItems());
        assertTrue(list.toJSON().getBoolean("first"));

        // Page 9 of size 3 would start at index 24, past the end, so the page is empty.
        list.applyPaging("9", "3");
        assertTrue(list.getPageItems().isEmpty());
    }
}
