package ca.bravarex.farhadlibrary;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Ordered list of values, wrapped on the way in the same way FMDictionary wraps its values:
 * dictionaries and arrays are kept as they are, anything else goes into an FMObject.
 */
public class FMArray extends FMObject {

    /**
     * Every element has gone through wrap in addObject, so each one is an FMObject and
     * objectAtIndex can cast it without a check.
     */
    private ArrayList<Object> mData = new ArrayList<>();

    @Override
    public Object getObject() {
        // An array is its own value: callers get the container itself, not a wrapped copy of its
        // contents.
        return this;
    }

    public FMArray() {
    }

    public FMArray(FMJSON json) {
        // A null wrapper, or JSON that is not an array, leaves the list empty.
        JSONArray array = (json == null) ? null : json.getJsonArray();
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            FMJSON item = json.index(i);
            // Objects and arrays become nested FMDictionary and FMArray. Plain values are wrapped
            // by addObject. JSON null reads as null and is skipped, so [1,null,2] gives two
            // entries.
            if (item.getJsonObject() != null) {
                addObject(new FMDictionary(item));
            } else if (item.getJsonArray() != null) {
                addObject(new FMArray(item));
            } else {
                addObject(item.value());
            }
        }
    }

    public int count() {
        return mData.size();
    }

    /**
     * An index out of range gives a new empty FMObject, like a missing key in FMDictionary.
     */
    public FMObject objectAtIndex(int index) {
        if (index < 0 || index >= mData.size()) {
            return new FMObject();
        }
        return (FMObject) mData.get(index);
    }

    /**
     * A null value is not added.
     */
    public void addObject(Object value) {
        if (value != null) {
            mData.add(wrap(value));
        }
    }

    public void removeAllObjects() {
        mData.clear();
    }

    /**
     * Nested dictionaries and arrays are shared with the other array, not copied.
     */
    public void addObjectsFromArray(FMArray array) {
        for (Object value : array.mData) {
            addObject(value);
        }
    }

    public FMJSON getJson() {
        FMJSON json = new FMJSON("[]");
        for (Object value : mData) {
            if (value instanceof FMDictionary) {
                json.addObject(((FMDictionary) value).getJson());
            } else if (value instanceof FMArray) {
                json.addObject(((FMArray) value).getJson());
            } else {
                // Plain values are put in as the strings from getString, so a number read in as 5
                // is written out as "5".
                json.addObject(((FMObject) value).getString());
            }
        }
        return json;
    }

    @Override
    public String toString() {
        return getStringForLog("");
    }

    String getStringForLog(String prefix) {
        StringBuilder sb = new StringBuilder();
        // Each nesting level adds one tab to the prefix, and items sit one tab deeper than their
        // brackets.
        sb.append("\n" + prefix + "[\n");
        for (Object value : mData) {
            if (value instanceof FMDictionary) {
                sb.append("\t" + ((FMDictionary) value).getStringForLog(prefix + "\t"));
            } else if (value instanceof FMArray) {
                sb.append("\t" + ((FMArray) value).getStringForLog(prefix + "\t"));
            } else {
                sb.append("\t" + prefix + ((FMObject) value).getString() + "\n");
            }
        }
        sb.append(prefix + "]\n");
        return sb.toString();
    }
}
