/*
 * Robolectric tests for the dictionary, array and value wrappers. They cover JSON parsing, default
 * values on missing or wrong-typed reads, Parcel round trips, key order and copying, writing files
 * in plain and encrypted form, and the crypt and Base64 helpers. Each test builds its own objects
 * from scratch, and the JSON constant is parsed afresh where it is used, so the tests share no
 * state. Robolectric supplies Parcel, which the dictionary must work with as a Parcelable.
 */
package ca.bravarex.farhadlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Top-level keys are b, a and z, with z null. The value of a holds an integer, a decimal, a
     * boolean and a list mixing a number, an object and an array, so one parse reaches every kind
     * of value.
     */
    private static final String JSON = "{\"b\":\"2\",\"a\":{\"n\":5,\"x\":1.5,\"t\":true,\"list\":[1,{\"k\":\"v\"},[\"in\"]]},\"z\":null}";

    @Test
    public void parsesNestedJsonInOrderAndConvertsOnRead() {
        FMDictionary dict = new FMDictionary(JSON);
        // Only b and a come back, in the order of the text: a key whose JSON value is null is not
        // kept.
        assertEquals(Arrays.asList("b", "a"), dict.getAllKeys());
        FMDictionary a = dict.objectForKey("a").getDictionary();
        assertEquals(5, a.objectForKey("n").getInteger());
        assertEquals(1.5, a.objectForKey("x").getDouble(), 0);
        assertTrue(a.objectForKey("t").getBoolean());
        // The string "2" reads as the number 2 on demand, so values convert when they are read,
        // not when they are parsed.
        assertEquals(2, dict.objectForKey("b").getLong());
        FMArray list = a.objectForKey("list").getArray();
        assertEquals(3, list.count());
        // The other way round, the number 1 in the list reads as the string "1".
        assertEquals("1", list.objectAtIndex(0).getString());
        assertEquals("v", list.objectAtIndex(1).getDictionary().objectForKey("k").getString());
        assertEquals("in", list.objectAtIndex(2).getArray().objectAtIndex(0).getString());

        // Missing values read as defaults, not nulls.
        assertTrue(dict.objectForKey("missing").isNull());
        // Asking a dictionary value for an integer gives 0 rather than throwing.
        assertEquals(0, dict.objectForKey("a").getInteger());
        assertEquals(0, dict.objectForKey("missing").getDictionary().getAllKeys().size());
        // Index 9 is past the end of a 3-item list and gives an empty array, and index -1 gives a
        // null value, so neither read throws.
        assertEquals(0, list.objectAtIndex(9).getArray().count());
        assertTrue(list.objectAtIndex(-1).isNull());
    }

    @Test
    public void travelsThroughAParcelAndComparesByValue() {
        FMDictionary inner = new FMDictionary();
        inner.setObjectForKey("n", 5);
        inner.setObjectForKey("x", 1.5);
        // Arguments are taken as key-value pairs, so here b maps to "2".
        FMDictionary dict = new FMDictionary("b", "2");
        dict.setObjectForKey("a", inner);
        Parcel parcel = Parcel.obtain();
        // Writing leaves the position at the end, so it is reset to 0 before reading back.
        parcel.writeParcelable(dict, 0);
        parcel.setDataPosition(0);
        // The class loader is passed so the nested dictionary can be recreated as FMDictionary.
        FMDictionary back = parcel.readParcelable(FMDictionary.class.getClassLoader());
        parcel.recycle();
        assertEquals("2", back.objectForKey("b").getString());
        assertEquals(5, back.objectForKey("a").getDictionary().objectForKey("n").getInteger());
        // A decimal number reads as its whole part.
        assertEquals(1, back.objectForKey("a").getDictionary().objectForKey("x").getInteger());
        // The same cut to the whole part holds for a long read of 1.5 on the original object, not
        // only after parceling.
        assertEquals(1L, inner.objectForKey("x").getLong());

        // Equality is by value: two empty values are equal, and two values holding the same string
        // are equal.
        assertTrue(new FMObject().equals(new FMObject()));
        assertFalse(new FMObject("a").equals(new FMObject()));
        assertTrue(new FMObject("a").equals(new FMObject("a")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void textThatIsNotJsonIsRefused() {
        // Truncated JSON must throw IllegalArgumentException rather than give an empty dictionary.
        new FMDictionary("{\"a\":");
    }

    @Test
    public void keysValuesAndCopies() {
        // The argument count is odd, so the trailing key b has no value and is dropped.
        FMDictionary dict = new FMDictionary("a", "1", "b");
        assertEquals(Arrays.asList("a"), dict.getAllKeys());
        dict.setObjectForKey("b", 2);
        dict.setObjectForKey("a", "3");
        // Overwriting a keeps its first position, and the new key b is appended after it.
        assertEquals(Arrays.asList("a", "b"), dict.getAllKeys());
        // Setting null removes the key.
        dict.setObjectForKey("a", null);
        assertEquals(Arrays.asList("b"), dict.getAllKeys());

        FMDictionary inner = new FMDictionary("k", "v");
        dict.setObjectForKey("inner", inner);
        FMDictionary copy = new FMDictionary();
        copy.addEntriesFromDictionary(dict);
        assertEquals("2", copy.objectForKey("b").getString());
        // The copy holds the same inner instance, so addEntriesFromDictionary copies shallowly.
        assertSame(inner, copy.objectForKey("inner").getDictionary());

        FMArray array = new FMArray();
        array.addObject("x");
        // The null is not stored, so array holds 2 items; two appends give 4, and the second copy
        // starts at index 2.
        array.addObject(null);
        array.addObject(inner);
        FMArray all = new FMArray();
        all.addObjectsFromArray(array);
        all.addObjectsFromArray(array);
        assertEquals(4, all.count());
        assertEquals("x", all.objectAtIndex(2).getString());
        all.removeAllObjects();
        assertEquals(0, all.count());

        // The log form quotes keys, including those of nested dictionaries.
        String log = dict.getStringForLog("");
        assertTrue(log.contains("\"inner\"") && log.contains("\"k\""));
    }

    @Test
    public void writesAndReadsBackPlainAndEncrypted() throws Exception {
        FMDictionary dict = new FMDictionary(JSON);
        File plain = File.createTempFile("dict", ".json");
        // With the flag false the JSON is written as readable text.
        dict.writeToFile(plain.getPath(), false);
        FMDictionary back = new FMDictionary();
        back.readFromJsonFile(plain.getPath(), false);
        assertEquals("v", back.objectForKey("a").getDictionary().objectForKey("list").getArray().objectAtIndex(1).getDictionary().objectForKey("k").getString());

        File secret = File.createTempFile("dict", ".dat");
        dict.writeToFile(secret.getPath(), true);
        // The encrypted file must not contain the key name "list" in readable form.
        assertFalse(new FMFile(secret.getPath()).readFromFileAsString().contains("list"));
        FMDictionary decrypted = new FMDictionary();
        decrypted.readFromJsonFile(secret.getPath(), true);
        assertEquals("2", decrypted.objectForKey("b").getString());
        assertEquals(5, decrypted.objectForKey("a").getDictionary().objectForKey("n").getInteger());

        // A file in the other form, or none, reads as empty.
        decrypted.readFromJsonFile(plain.getPath(), true);
        // Reading plain text with the decrypt flag on gives nothing, and it also clears the keys
        // the dictionary held before.
        assertEquals(0, decrypted.getAllKeys().size());
        back.readFromJsonFile(plain.getPath() + ".missing", false);
        assertEquals(0, back.getAllKeys().size());
        // A missing asset empties dict as well, even though it held the parsed JSON.
        dict.readFromJsonFileAsset("missing.json");
        assertEquals(0, dict.getAllKeys().size());
    }

    @Test
    public void cryptAndBase64RefuseWhatTheyCannotRead() {
        FMCrypt crypt = new FMCrypt();
        // The round trip must keep a non-ASCII character.
        assertEquals("text \u00e9", crypt.decryptFM2049(crypt.encryptFM2049("text \u00e9")));
        assertNull(crypt.decryptFM2049(null));
        // decryptFM2049 returns null for text without its prefix, and for text after the prefix
        // that it cannot read.
        assertNull(crypt.decryptFM2049("plain text"));
        assertNull(crypt.decryptFM2049("FM2049:%%%"));
        assertNull(crypt.decryptFM2049("FM2049:a"));
        assertEquals("Morning talk", L4A.StringFromBytes(FMBase64.DecodeConv(L4A.BytesFromString("TW9ybmluZyB0YWxr"))));
        // Null in gives null out.
        assertNull(FMBase64.DecodeConv(null));
    }
}
