/*
 * Runs HashRedisPipelinedService against live Redis and checks each result through RedisTemplate
 * directly, so assertions see what Redis stores rather than what the service reads back. Each test
 * covers one family: inserts and their expiry units, reads, pattern reads, deletes, existence and
 * set-if-absent, and the counter variants with their Long and Double results. Stored values come
 * back as text, so expectations use strings such as "1" and "3.5".
 */
package com.fenlenex.redis.pipeliend;

import com.fenlenex.redis.RedisTestSupport;
import com.fenlenex.redis.entity.DoubleHIncrementEntity;
import com.fenlenex.redis.entity.HIncrementEntity;
import com.fenlenex.redis.entity.HInsertEntity;
import com.fenlenex.redis.entity.LongHIncrementEntity;
import com.fenlenex.redis.pipeliend.service.HashRedisPipelinedService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HashRedisPipelinedServiceTest extends RedisTestSupport {

    @Autowired
    private HashRedisPipelinedService hashes;

    /**
     * Reads through redisTemplate, not the service, so a write is checked apart from the service's
     * own reads.
     */
    private Map<Object, Object> hash(String key) {
        return redisTemplate.opsForHash().entries(key);
    }

    /**
     * Pairs alternating arguments as field then value in an insertion-ordered map; an odd count
     * throws ArrayIndexOutOfBoundsException and a non-String field throws ClassCastException. Map
     * equality ignores order, so it still equals the unordered maps hash() returns.
     */
    private static Map<String, Object> fields(Object... fieldsAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            map.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return map;
    }

    @Test
    void insertWritesFieldsMapsEntitiesAndMapsOfMaps() {
        // The int 1 is stored and read back as "1".
        hashes.insert(key("h1"), "a", 1);
        hashes.insert(key("h1"), fields("b", "two", "c", 3.5));
        // The h3 entity has no fields, so no key is made, as the hasKey check later shows.
        hashes.insert(Arrays.asList(new HInsertEntity(key("h2"), fields("x", "1")),
                new HInsertEntity(key("h3"), Collections.emptyMap())));
        Map<String, Object> mapOfMaps = new HashMap<>();
        mapOfMaps.put(key("h4"), fields("y", "2", "z", "3"));
        mapOfMaps.put(key("h5"), fields("w", "4"));
        hashes.insert(mapOfMaps);
        // A timeOut of 0 leaves h6 without expiry.
        hashes.insert(singletonMap(key("h6"), fields("v", "5")), 0);

        assertEquals(fields("a", "1", "b", "two", "c", "3.5"), hash(key("h1")));
        assertEquals(fields("x", "1"), hash(key("h2")));
        assertFalse(redisTemplate.hasKey(key("h3")));
        assertEquals(fields("y", "2", "z", "3"), hash(key("h4")));
        assertEquals(fields("w", "4"), hash(key("h5")));
        assertEquals(fields("v", "5"), hash(key("h6")));
        // expires is false for a key with no TTL, since getExpire returns -1 then.
        assertFalse(expires(key("h1")) || expires(key("h2")) || expires(key("h4")) || expires(key("h6")));
    }

    @Test
    void timeoutsOfFieldsAreSecondsOfEntitiesAndMapsOfMapsMillisecondsUnlessAUnitIsGiven() {
        // 60 with no unit counts as seconds here; the entity and map-of-maps forms below need
        // 60000 for the same minute.
        hashes.insert(key("field"), "f", "v", 60);
        hashes.insert(key("field-unit"), "f", "v", 1, TimeUnit.MINUTES);
        hashes.insert(key("map"), fields("f", "v"), 60);
        hashes.insert(key("map-unit"), fields("f", "v"), 1, TimeUnit.MINUTES);
        hashes.insert(Arrays.asList(new HInsertEntity(key("entity"), fields("f", "v"), 60000),
                new HInsertEntity(key("entity-unit"), fields("f", "v"), 1, TimeUnit.MINUTES)));
        hashes.insert(singletonMap(key("maps"), fields("f", "v")), 60000);
        hashes.insert(singletonMap(key("maps-unit"), fields("f", "v")), 1, TimeUnit.MINUTES);

        for (String name : Arrays.asList("field", "field-unit", "map", "map-unit", "entity", "entity-unit",
                "maps", "maps-unit")) {
            // The 50 to 60 second window leaves ten seconds for the test to run before the check.
            assertTrue(expiresInAMinute(key(name)), name);
            assertEquals(fields("f", "v"), hash(key(name)), name);
        }
    }

    @Test
    void readsFieldsValuesAndWholeHashes() {
        hashes.insert(key("h1"), fields("a", 1, "b", 2));
        hashes.insert(key("h2"), fields("c", 3));
        // LinkedHashMap fixes the request order, so the flat result is b then a of h1, then c of
        // h2: "2", "1", "3".
        Map<String, List<String>> chosen = new LinkedHashMap<>();
        chosen.put(key("h1"), Arrays.asList("b", "a"));
        chosen.put(key("h2"), singletonList("c"));
        Map<String, List<String>> whole = new LinkedHashMap<>();
        // An empty field list asks for the whole hash, which findKeysValList returns as a map at
        // that position.
        whole.put(key("h1"), Collections.emptyList());
        whole.put(key("h2"), singletonList("c"));

        assertEquals("1", hashes.findOne(key("h1"), "a"));
        assertEquals(fields("a", "1", "b", "2"), hashes.findKey2Val(key("h1")));
        assertEquals(Arrays.asList(fields("a", "1", "b", "2"), fields("c", "3")),
                hashes.findKey2Vals(Arrays.asList(key("h1"), key("h2"))));
        // Whole-hash values come in Redis's order, so they are sorted before comparing.
        assertEquals(Arrays.asList("1", "2"), sorted(hashes.findVals(key("h1"))));
        // A missing field keeps its slot as null.
        assertEquals(Arrays.asList("2", null), hashes.findVals(key("h1"), Arrays.asList("b", "missing")));
        assertEquals(Arrays.asList("2", "1", "3"), hashes.findKeysVals(chosen));
        assertEquals(Arrays.asList(Arrays.asList("2", "1"), singletonList("3")), hashes.findKeysValListList(chosen));
        assertEquals(Arrays.asList(fields("a", "1", "b", "2"), singletonList("3")), hashes.findKeysValList(whole));
    }

    @Test
    void findKeysValListMapPairsEachKeyWithItsOwnFields() {
        hashes.insert(key("h1"), fields("a", 1));
        hashes.insert(key("h2"), fields("b", 2));
        LinkedHashMap<String, List<String>> keyMap = new LinkedHashMap<>();
        // This key stays in the result mapped to null, making four entries with the others.
        keyMap.put(key("no-fields"), Collections.emptyList());
        keyMap.put(key("h2"), singletonList("b"));
        keyMap.put(key("missing"), singletonList("x"));
        keyMap.put(key("h1"), singletonList("a"));

        Map<String, List> result = hashes.findKeysValListMap(keyMap);
        assertEquals(singletonList("2"), result.get(key("h2")));
        // A missing key still yields one null per requested field.
        assertEquals(singletonList(null), result.get(key("missing")));
        assertEquals(singletonList("1"), result.get(key("h1")));
        assertNull(result.get(key("no-fields")));
        assertEquals(4, result.size());
    }

    @Test
    void findsHashesByKeyPatternAndFieldsByContainedPrefixAndSuffixPatterns() {
        hashes.insert(key("fruit"), fields("apple", 1, "pineapple", 2, "apricot", 3));
        hashes.insert(key("veg"), fields("bean", 4));

        // One list per field pattern: "apple" matches apple and pineapple, hence size 2, and
        // "none" gives null.
        List<List> like = hashes.findKeysValListLike(singletonMap(key("fruit"), Arrays.asList("apple", "none")));
        assertEquals(2, like.get(0).size());
        assertNull(like.get(1));
        // key("ve") lies inside veg's key but not inside fruit's.
        assertEquals(singletonList(fields("bean", "4")), hashes.findKey1Like(key("ve")));

        // Contained match: "apple" also lies inside "pineapple", while apricot is left out.
        assertEquals(fields("apple", "1", "pineapple", "2"), hashes.findKey2Like(key("fruit"), singletonList("apple")));
        assertEquals(singletonMap(key("fruit"), fields("pineapple", "2", "apricot", "3")),
                hashes.findKeysValListLike2(singletonMap(key("fruit"), Arrays.asList("neap", "ric"))));
        // Prefix "ap" takes apple and apricot but not pineapple, which only contains it.
        assertEquals(fields("apple", "1", "apricot", "3"), hashes.findKey2LikePrefix(key("fruit"), singletonList("ap")));
        assertEquals(singletonMap(key("fruit"), fields("pineapple", "2")),
                hashes.findKeysValListLikePrefix(singletonMap(key("fruit"), singletonList("pine"))));
        assertEquals(fields("apricot", "3"), hashes.findKey2LikeSuffix(key("fruit"), singletonList("cot")));
        assertEquals(singletonMap(key("fruit"), fields("apple", "1", "pineapple", "2")),
                hashes.findKeysValListLikeSuffix(singletonMap(key("fruit"), singletonList("ple"))));
        // No match yields null rather than an empty map.
        assertNull(hashes.findKey2Like(key("fruit"), singletonList("kiwi")));
    }

    @Test
    void deletesKeysFieldsAndKeysByPrefix() {
        // Five fields so each field-delete overload below removes its own: a, then b and c, then
        // d, leaving e.
        hashes.insert(key("h1"), fields("a", 1, "b", 2, "c", 3, "d", 4, "e", 5));
        // The like: keys share a prefix the h keys lack, so likeDelete later removes only these
        // two.
        for (String name : Arrays.asList("h2", "h3", "h4", "like:1", "like:2")) {
            hashes.insert(key(name), fields("x", 1, "y", 2));
        }

        hashes.delete(key("h1"), "a");
        hashes.delete(key("h1"), "b", "c");
        hashes.delete(key("h1"), singletonList("d"));
        hashes.delete(singletonMap(key("h2"), singletonList("x")));
        hashes.delete(key("h3"));
        hashes.delete(singletonList(key("h4")));

        assertEquals(fields("e", "5"), hash(key("h1")));
        assertEquals(fields("y", "2"), hash(key("h2")));
        assertFalse(redisTemplate.hasKey(key("h3")) || redisTemplate.hasKey(key("h4")));
        // Returns the number of keys removed: like:1 and like:2.
        assertEquals(2L, hashes.likeDelete(key("like:")));
        assertFalse(redisTemplate.hasKey(key("like:1")));
    }

    @Test
    void hasKeySizeAndSelfAbsentTimingOnlyTheFieldItCreated() {
        hashes.insert(key("h"), fields("a", 1, "b", 2));

        assertTrue(hashes.hasKey(key("h")));
        assertFalse(hashes.hasKey(key("missing")));
        assertTrue(hashes.hasKey(key("h"), "a"));
        assertFalse(hashes.hasKey(key("h"), "z"));
        assertEquals(2, hashes.keySize(key("h")));

        // a already exists, so nothing is written: the value stays "1" and the key gains no
        // expiry.
        assertFalse(hashes.selfAbsent(key("h"), "a", "new", 60));
        assertEquals("1", hashes.findOne(key("h"), "a"));
        assertFalse(expires(key("h")));
        // c is new, so it is written and the whole key h gets the 60-second expiry.
        assertTrue(hashes.selfAbsent(key("h"), "c", "3", 60));
        assertTrue(expiresInAMinute(key("h")));
        // On an absent key the hash is created and the unit form's minute applies.
        assertTrue(hashes.selfAbsent(key("h2"), "a", "1", 1, TimeUnit.MINUTES));
        assertTrue(expiresInAMinute(key("h2")));
    }

    @Test
    void incrementsFieldsEntitiesAndNestedMaps() {
        // On a fresh field each increment returns the delta itself.
        assertEquals(1.5, hashes.increment(key("h"), "d", 1.5));
        assertEquals(2L, hashes.increment(key("h"), "l", 2L));

        // LinkedHashMap keeps whole before fraction, which fixes the order of the returned list.
        Map<String, BigDecimal> kv = new LinkedHashMap<>();
        kv.put("whole", new BigDecimal("5.00"));
        kv.put("fraction", new BigDecimal("2.7"));
        // The Double form returns 5.0 and 2.7; with no timeout, no trailing true is added.
        assertEquals(Arrays.asList(5.0, 2.7), hashes.incrementDoubleEnitiy(singletonMap(key("ed"), new HIncrementEntity(kv))));
        // The Long form truncates 2.7 to 2, and its 60000 ms timeout adds a trailing true.
        assertEquals(Arrays.asList(5L, 2L, true),
                hashes.incrementLongEnitiy(singletonMap(key("el"), new HIncrementEntity(kv, 60000))));
        hashes.incrementDoubleModel(singletonMap(key("md"), new DoubleHIncrementEntity(singletonMap("f", 0.5))));
        hashes.incrementLongModel(singletonMap(key("ml"), new LongHIncrementEntity(singletonMap("f", 3L))));
        // The nested Double form counts 60000 as milliseconds, one minute.
        hashes.incrementDouble(singletonMap(key("nd"), singletonMap("f", 1.25)), 60000);
        hashes.incrementLong(singletonMap(key("nl"), singletonMap("f", 4L)), 1, TimeUnit.MINUTES);

        assertEquals(fields("d", "1.5", "l", "2"), hash(key("h")));
        // Redis stores 5.00 added as a float as "5", without trailing zeros.
        assertEquals(fields("whole", "5", "fraction", "2.7"), hash(key("ed")));
        assertEquals(fields("whole", "5", "fraction", "2"), hash(key("el")));
        assertEquals(fields("f", "0.5"), hash(key("md")));
        assertEquals(fields("f", "3"), hash(key("ml")));
        assertEquals(fields("f", "1.25"), hash(key("nd")));
        assertEquals(fields("f", "4"), hash(key("nl")));
        for (String name : Arrays.asList("el", "nd", "nl")) {
            assertTrue(expiresInAMinute(key(name)), name);
        }
        assertFalse(expires(key("ed")) || expires(key("ml")));
    }

    @Test
    void batchIncrementsTakeHincrbyForWholeValuesAndHincrbyfloatForFractions() {
        Map<String, BigDecimal> kv = new LinkedHashMap<>();
        kv.put("whole", new BigDecimal("5.00"));
        kv.put("fraction", new BigDecimal("2.5"));

        // 5.00 is whole, so HINCRBY returns Long 5; 2.5 goes through HINCRBYFLOAT and returns
        // Double 2.5; the minute's expiry adds true.
        assertEquals(Arrays.asList(5L, 2.5, true),
                hashes.incrementEnitiy(singletonMap(key("e"), new HIncrementEntity(kv, 1, TimeUnit.MINUTES))));
        assertEquals(Arrays.asList(5L, 2.5, true), hashes.increment(singletonMap(key("n"), kv), 60000));
        // A second pass on n adds again: 5+5 gives Long 10 and 2.5+2.5 gives Double 5.0; there is
        // no timeout, so no true.
        assertEquals(Arrays.asList(10L, 5.0), hashes.increment(singletonMap(key("n"), kv)));

        assertEquals(fields("whole", "5", "fraction", "2.5"), hash(key("e")));
        // The fraction field now holds "5", since float results drop trailing zeros.
        assertEquals(fields("whole", "10", "fraction", "5"), hash(key("n")));
        assertTrue(expiresInAMinute(key("e")) && expiresInAMinute(key("n")));
    }

    @Test
    void keyFieldAndValueEntriesAreSummedPerFieldAndMalformedOnesSkipped() {
        // x gets 1 then 2.5, summing to 3.5; "bad" is not numeric, b has too few parts and c too
        // many, so those are skipped and z never appears; -1 shows that negative deltas pass.
        hashes.increment(Arrays.asList(key("a") + "&x&1", key("a") + "&x&2.5", key("a") + "&y&3",
                key("a") + "&z&bad", key("b") + "&only", key("c") + "&f&1&2", key("d") + "&f&-1"), 1, TimeUnit.MINUTES);

        assertEquals(fields("x", "3.5", "y", "3"), hash(key("a")));
        assertEquals(fields("f", "-1"), hash(key("d")));
        assertFalse(redisTemplate.hasKey(key("b")) || redisTemplate.hasKey(key("c")));
        assertTrue(expiresInAMinute(key("a")));
    }

    /**
     * Sorts in place, so the list must be mutable; the values are Strings and sort by text.
     */
    private static List sorted(List list) {
        Collections.sort(list);
        return list;
    }
}
