/*
 * Integration tests for a string-value service covering inserts, reads, appends, pattern lookups,
 * deletes, get-and-set, set-if-absent and numeric increments, singly or in batches. Each test
 * writes through the service and then reads the raw value and expiry with the inherited helpers.
 * The tests fix the timeout unit of each method: a bare number means milliseconds for insert,
 * append, increment and the batch calls, but seconds for getAndSet and selfAbsent. The batch
 * increments are also checked for their return value. For a one-key map this is the new value,
 * followed by true when an expiry was set.
 */
package com.fenlenex.redis.pipeliend;

import com.fenlenex.redis.RedisTestSupport;
import com.fenlenex.redis.entity.DoubleSIncrementEntity;
import com.fenlenex.redis.entity.LongSIncrementEntity;
import com.fenlenex.redis.entity.SIncrementEntity;
import com.fenlenex.redis.entity.SInsertEntity;
import com.fenlenex.redis.pipeliend.service.StringRedisPipelinedService;

import java.math.BigDecimal;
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

class StringRedisPipelinedServiceTest extends RedisTestSupport {

    @Autowired
    private StringRedisPipelinedService strings;

    @Test
    void insertWritesOneKeyAMapAndEntities() {
        strings.insert(key("one"), "v1");
        Map<String, Object> map = new HashMap<>();
        // Non-string values are stored as their text, so the integer 1 reads back as "1".
        map.put(key("m1"), 1);
        map.put(key("m2"), "two");
        strings.insert(map);
        strings.insert(Arrays.asList(new SInsertEntity(key("e1"), "a"), new SInsertEntity(key("e2"), 2.5)));
        // A timeout of 0 sets no expiry, as the assertion below confirms.
        strings.insert(singletonMap(key("zero"), "z"), 0);

        assertEquals("v1", get(key("one")));
        assertEquals("1", get(key("m1")));
        assertEquals("two", get(key("m2")));
        assertEquals("a", get(key("e1")));
        assertEquals("2.5", get(key("e2")));
        assertEquals("z", get(key("zero")));
        assertFalse(expires(key("one")) || expires(key("m1")) || expires(key("e1")) || expires(key("zero")));
    }

    @Test
    void timeoutsWithoutAUnitAreMillisecondsAndWithAUnitAreConverted() {
        // 60000 without a unit and 1 MINUTES both give an expiry of about one minute.
        strings.insert(key("ms"), "v", 60000);
        strings.insert(key("unit"), "v", 1, TimeUnit.MINUTES);
        strings.insert(singletonMap(key("map-ms"), "v"), 60000);
        strings.insert(singletonMap(key("map-unit"), "v"), 1, TimeUnit.MINUTES);
        strings.insert(Arrays.asList(new SInsertEntity(key("entity-ms"), "v", 60000),
                new SInsertEntity(key("entity-unit"), "v", 1, TimeUnit.MINUTES)));

        for (String name : Arrays.asList("ms", "unit", "map-ms", "map-unit", "entity-ms", "entity-unit")) {
            assertTrue(expiresInAMinute(key(name)), name);
            assertEquals("v", get(key(name)), name);
        }
    }

    @Test
    void findReadsEveryKeyInOrder() {
        strings.insert(key("a"), "1");
        strings.insert(key("b"), "2");

        // Results follow the order of the arguments, with null in the slot of a missing key.
        assertEquals(Arrays.asList("1", null, "2"), strings.find(key("a"), key("missing"), key("b")));
        assertEquals(Arrays.asList("2", "1"), strings.find(Arrays.asList(key("b"), key("a"))));
        assertEquals("1", strings.findOne(key("a")));
        assertNull(strings.findOne(key("missing")));
        assertTrue(strings.hasKey(key("a")));
        assertFalse(strings.hasKey(key("missing")));
    }

    @Test
    void appendAddsToTheValueAndSetsTheTimeout() {
        strings.append(key("text"), "ab");
        // Each append adds to the existing text. The timed calls set the key's expiry, which the
        // final check finds at about a minute.
        strings.append(key("text"), "cd", 60000);
        strings.append(key("text"), "ef", 1, TimeUnit.MINUTES);

        assertEquals("abcdef", get(key("text")));
        assertTrue(expiresInAMinute(key("text")));
    }

    @Test
    void likeFindsKeysByPatternAndDeleteRemovesThem() {
        for (String name : Arrays.asList("like:1", "like:2", "like:3", "like:4", "other")) {
            strings.insert(key(name), "v");
        }

        // like returns the matching keys in no guaranteed order, so they are sorted before
        // comparing.
        assertEquals(Arrays.asList(key("like:1"), key("like:2"), key("like:3"), key("like:4")),
                sorted(strings.like(key("like:*"))));

        strings.delete(Collections.singletonList(key("like:1")));
        strings.delete(key("like:2"), key("like:3"));
        assertEquals(Collections.singletonList(key("like:4")), strings.like(key("like:*")));
        // likeDelete takes a prefix, not a glob, and returns the number removed. Only like:4 is
        // left by this point.
        assertEquals(1L, strings.likeDelete(key("like:")));
        assertTrue(strings.like(key("like:*")).isEmpty());
        // Keys outside the prefix are untouched.
        assertEquals("v", get(key("other")));
    }

    @Test
    void getAndSetTimesOutInSecondsAndSelfAbsentOnlyTimesTheKeyItCreated() {
        // The first call on an absent key returns null. The second returns the previous value "1",
        // and its 60 is seconds, because the key then expires within a minute.
        assertNull(strings.getAndSet(key("gs"), "1"));
        assertEquals("1", strings.getAndSet(key("gs"), "2", 60));
        assertEquals("2", get(key("gs")));
        assertTrue(expiresInAMinute(key("gs")));

        // Returns true when it created the key; 60 is seconds here too.
        assertTrue(strings.selfAbsent(key("sa"), "a", 60));
        // On an existing key it returns false and changes neither value nor expiry. The one-hour
        // timeout is not applied, so the key still expires within a minute.
        assertFalse(strings.selfAbsent(key("sa"), "b", 1, TimeUnit.HOURS));
        assertEquals("a", get(key("sa")));
        assertTrue(expiresInAMinute(key("sa")));

        strings.insert(key("kept"), "x");
        // On a key stored without expiry, a failed set-if-absent leaves it without one.
        assertFalse(strings.selfAbsent(key("kept"), "y", 60));
        assertFalse(expires(key("kept")));
    }

    @Test
    void incrementAddsWholeAndFractionalValues() {
        // The single-key increment returns a Double even for a whole step: 2 gives 2.0, then
        // adding 1.5 gives 3.5.
        assertEquals(2.0, strings.increment(key("n"), 2L));
        assertEquals(3.5, strings.increment(key("n"), 1.5));
        strings.increment(key("ms"), 1L, 60000);
        strings.increment(key("unit"), 0.5, 1, TimeUnit.MINUTES);

        assertEquals("3.5", get(key("n")));
        assertEquals("0.5", get(key("unit")));
        assertTrue(expiresInAMinute(key("ms")) && expiresInAMinute(key("unit")));
    }

    @Test
    void batchIncrementsTakeIncrbyForWholeValuesAndIncrbyfloatForFractions() {
        Map<String, BigDecimal> values = new HashMap<>();
        // 5.00 has no fractional part, so it is added as a whole number and returns the Long 5,
        // while 2.5 returns a Double. HashMap order is not fixed, so the results are checked with
        // contains.
        values.put(key("whole"), new BigDecimal("5.00"));
        values.put(key("fraction"), new BigDecimal("2.5"));
        List results = strings.increment(values, 1, TimeUnit.MINUTES);

        assertTrue(results.contains(5L) && results.contains(2.5), results.toString());
        // Without a timeout the result holds only the new value, 5 + 1 = 6. The key keeps the
        // expiry set by the earlier call.
        assertEquals(Collections.singletonList(6L), strings.increment(singletonMap(key("whole"), BigDecimal.ONE)));
        // With a timeout the entity call returns the new value and then true for the expiry. 4.0
        // counts as whole and comes back as the Long 4.
        assertEquals(Arrays.asList(4L, true), strings.incrementEnitiy(
                singletonMap(key("entity"), new SIncrementEntity(new BigDecimal("4.0"), 60000))));
        // 0.5 makes this a fractional increment: 4 + 0.5 = 4.5, returned as a Double.
        assertEquals(Collections.singletonList(4.5), strings.incrementEnitiy(
                singletonMap(key("entity"), new SIncrementEntity(new BigDecimal("0.5")))));

        assertEquals("6", get(key("whole")));
        assertEquals("2.5", get(key("fraction")));
        assertEquals("4.5", get(key("entity")));
        for (String name : Arrays.asList("whole", "fraction", "entity")) {
            assertTrue(expiresInAMinute(key(name)), name);
        }
    }

    @Test
    void batchIncrementsOfEachKind() {
        assertEquals(Collections.singletonList(1.5), strings.incrementDouble(singletonMap(key("d"), 1.5)));
        assertEquals(Arrays.asList(3L, true), strings.incrementLong(singletonMap(key("l"), 3L), 60000));
        // The double variant returns a Double even for the whole value 4, which is stored as "4".
        assertEquals(Collections.singletonList(4.0), strings.incrementDoubleEnitiy(
                singletonMap(key("ed"), new SIncrementEntity(new BigDecimal(4)))));
        // The long variant drops the fraction, so 2.7 is added as 2.
        assertEquals(Arrays.asList(2L, true), strings.incrementLongEnitiy(
                singletonMap(key("el"), new SIncrementEntity(new BigDecimal("2.7"), 1, TimeUnit.MINUTES))));
        assertEquals(Arrays.asList(0.25, true), strings.incrementDoubleModel(
                singletonMap(key("md"), new DoubleSIncrementEntity(0.25, 60000))));
        assertEquals(Collections.singletonList(7L), strings.incrementLongModel(
                singletonMap(key("ml"), new LongSIncrementEntity(7L))));

        assertEquals("1.5", get(key("d")));
        assertEquals("4", get(key("ed")));
        assertEquals("2", get(key("el")));
        assertEquals("0.25", get(key("md")));
        assertEquals("7", get(key("ml")));
        assertTrue(expiresInAMinute(key("l")) && expiresInAMinute(key("el")) && expiresInAMinute(key("md")));
        // The calls made without a timeout leave these keys with no expiry.
        assertFalse(expires(key("d")) || expires(key("ml")));
    }

    @Test
    void keyAndValueEntriesAreSummedPerKeyAndMalformedOnesSkipped() {
        // Entries are key&value strings. The two entries for a add up to 1 + 2.5 = 3.5. b
        // (non-numeric value), c (no separator) and d (three parts) are skipped.
        strings.increment(Arrays.asList(key("a") + "&1", key("a") + "&2.5", key("b") + "&x", key("c"),
                key("d") + "&1&2", key("e") + "&4"), 1, TimeUnit.MINUTES);

        assertEquals("3.5", get(key("a")));
        assertEquals("4", get(key("e")));
        assertTrue(expiresInAMinute(key("a")));
        // Only a and e exist afterwards, so the skipped entries created no key.
        assertEquals(Arrays.asList(key("a"), key("e")), sorted(strings.like(key("*"))));
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List sorted(List list) {
        Collections.sort(list);
        return list;
    }
}
