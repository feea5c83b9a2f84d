/*
 * Integration tests for a list service that pushes, reads, pops, trims and deletes Redis lists,
 * either for one key or for a map of keys at a time. Each test writes through the service and then
 * checks the stored lists through the inherited template. Assertions therefore rely on the
 * service's own reads only where those reads are under test. Expiry is checked with the inherited
 * expiry helpers.
 */
package com.fenlenex.redis.pipeliend;

import com.fenlenex.redis.RedisTestSupport;
import com.fenlenex.redis.pipeliend.service.ListRedisPipelinedService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListRedisPipelinedServiceTest extends RedisTestSupport {

    /**
     * Fixed three-element list, used both as input and as the order that right pushes must keep.
     */
    private static final List ABC = Arrays.asList("a", "b", "c");

    @Autowired
    private ListRedisPipelinedService lists;

    /**
     * Reads the whole list straight from the template: start 0 and end -1, where -1 is the last
     * index.
     */
    private List stored(String key) {
        return redisTemplate.opsForList().range(key, 0, -1);
    }

    @Test
    void pushesValuesListsAndMapsOfListsWithTheirTimeouts() {
        // Right push b, then left push a in front of it, then right push c after it gives a, b, c.
        // The timed calls give the key a one-minute expiry, passed either as 60000 milliseconds or
        // as 1 MINUTES.
        lists.rightPush(key("one"), "b");
        lists.leftPush(key("one"), "a", 60000);
        lists.rightPush(key("one"), "c", 1, TimeUnit.MINUTES);
        lists.rightPushs(key("right"), ABC, 60000);
        lists.leftPushs(key("left"), ABC, 1, TimeUnit.MINUTES);
        Map<String, List> values = new HashMap<>();
        values.put(key("map-right"), ABC);
        values.put(key("map-right2"), Collections.singletonList("z"));
        lists.rightPushs(values, 60000);
        lists.leftPushs(singletonMap(key("map-left"), ABC), 1, TimeUnit.MINUTES);

        assertEquals(ABC, stored(key("one")));
        assertEquals(ABC, stored(key("right")));
        assertEquals(ABC, stored(key("map-right")));
        assertEquals(Collections.singletonList("z"), stored(key("map-right2")));
        // Contents of the left-pushed keys are not compared here because left pushes reverse the
        // order; only their expiry is checked.
        for (String name : Arrays.asList("one", "right", "left", "map-right", "map-left")) {
            assertTrue(expiresInAMinute(key(name)), name);
        }
    }

    @Test
    void leftPushesReverseTheOrderAndRightPushesKeepIt() {
        // Each element goes onto the head in turn, a first, then b in front of it, then c, which
        // leaves c, b, a.
        lists.leftPushs(key("left"), ABC);
        lists.leftPushs(singletonMap(key("map-left"), ABC));
        lists.leftPushs(singletonMap(key("map-left-ms"), ABC), 60000);
        lists.rightPushs(key("right"), ABC);
        lists.rightPushs(singletonMap(key("map-right"), ABC));
        lists.rightPushs(singletonMap(key("map-right-unit"), ABC), 1, TimeUnit.MINUTES);
        // Single left pushes in the order c, b, a rebuild a, b, c.
        lists.leftPush(key("one"), "c");
        lists.leftPush(key("one"), "b");
        lists.leftPush(key("one"), "a", 1, TimeUnit.MINUTES);

        List cba = Arrays.asList("c", "b", "a");
        assertEquals(cba, stored(key("left")));
        assertEquals(cba, stored(key("map-left")));
        assertEquals(cba, stored(key("map-left-ms")));
        assertEquals(ABC, stored(key("right")));
        assertEquals(ABC, stored(key("map-right")));
        assertEquals(ABC, stored(key("map-right-unit")));
        assertEquals(ABC, stored(key("one")));
        // Calls made without a timeout leave the key with no expiry.
        assertFalse(expires(key("left")) || expires(key("map-left")) || expires(key("right")));
    }

    @Test
    void rangesReadSlicesWholeListsAndSizes() {
        lists.rightPushs(key("l1"), ABC);
        lists.rightPushs(key("l2"), Collections.singletonList("z"));

        // Index -1 is the last element, so the range 1..-1 skips only the first.
        assertEquals(Arrays.asList("b", "c"), lists.range(key("l1"), 1, -1));
        assertEquals(ABC, lists.range(key("l1")));
        Map<String, List> expected = new HashMap<>();
        expected.put(key("l1"), ABC);
        expected.put(key("l2"), Collections.singletonList("z"));
        expected.put(key("missing"), Collections.emptyList());
        // A missing key still appears in the result map, with an empty list rather than being left
        // out.
        assertEquals(expected, lists.range(Arrays.asList(key("l1"), key("l2"), key("missing"))));
        // With a single index this form returns one element, not a list.
        assertEquals("a", lists.range(key("l1"), 0));
        assertEquals(3, lists.size(key("l1")));
        assertEquals(0, lists.size(key("missing")));
    }

    @Test
    void popsFromBothEndsAndTrims() {
        // From a..e, popping a from the head and e from the tail leaves b, c, d. Trim keeps
        // indices 0 and 1 inclusive, which leaves b, c.
        lists.rightPushs(key("l"), Arrays.asList("a", "b", "c", "d", "e"));

        assertEquals("a", lists.leftPop(key("l")));
        assertEquals("e", lists.rightPop(key("l")));
        lists.trim(key("l"), 0, 1);
        assertEquals(Arrays.asList("b", "c"), stored(key("l")));
        // Popping from a missing key returns null rather than throwing.
        assertNull(lists.leftPop(key("missing")));
    }

    @Test
    void deletesKeysListsOfKeysAndKeysByPrefix() {
        for (String name : Arrays.asList("l1", "l2", "l3", "l4", "l5", "like:1", "like:2")) {
            lists.rightPush(key(name), "v");
        }

        lists.delete(key("l1"));
        lists.delete(Arrays.asList(key("l2"), key("l3")));
        lists.delete(key("l4"), key("l5"));
        // likeDelete takes a prefix without a wildcard and returns the number of keys it removed,
        // here like:1 and like:2.
        assertEquals(2L, lists.likeDelete(key("like:")));

        // No key written above survives the four delete forms.
        assertTrue(redisTemplate.keys(key("*")).isEmpty());
    }
}
