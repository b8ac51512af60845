/*
 * Keeps string keys mapped to values in insertion order, using a HashMap for lookup and a parallel
 * key list for order. It converts the whole tree to and from FMJSON, optionally through an
 * encrypted file, and through a Parcel. Nested FMDictionary and FMArray values are held as they
 * are, so JSON loading and getJson recurse through them. setObjectForKey and removeObjectForKey
 * keep mData and mDataKeys in step.
 */
package ca.bravarex.farhadlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/******************************************************************************
 *
 * Represents a dictionary from Key to Object. The object can be any class. If it is a dictionary, then it will be converted to a sub-dictionary in JSON.
 * This is the method which could be used to access elements of JSON as and Android array.
 *
 * This dictionary is not thread safe.
 *
 ****************************************************************************/
public class FMDictionary extends FMObject implements Parcelable {

    @Override
    public Object getObject() {
        return this;
    }

    private HashMap<String, Object> mData = new HashMap<String, Object>();
    private ArrayList<String> mDataKeys = new ArrayList<String>();

    public FMDictionary() {
    }

    public FMDictionary(FMJSON json) {
        initializeFromJson(json);
    }


    public FMDictionary(String jsonString) {
        FMJSON json = new FMJSON(jsonString);
        initializeFromJson(json);
    }

    /**
     * isEncrypted must match the flag the file was written with by writeToFile, since the
     * encrypted branch reads the raw text and decrypts it before parsing.
     */
    public void readFromJsonFile(String fullPathFile, boolean isEncrypted) {
        if (isEncrypted) {
            String encryptedJsonString = new FMFile(fullPathFile).readFromFileAsString();
            String decryptedJsonString = new FMCrypt().decryptFM2049(encryptedJsonString);
            initializeFromJson(new FMJSON(decryptedJsonString));
        } else {
            FMJSON fmjson = FMJSON.readFromJsonFile(fullPathFile);
            initializeFromJson(fmjson);
        }
    }

    public void readFromJsonFileAsset(String fileAssetName) {
        initializeFromJson(FMJSON.readFromJsonFileAsset(fileAssetName));
    }

    public FMDictionary(String key, Object value) {
        setObjectForKey(key, value);
    }

    /**
     * Takes alternating keys and values, and an odd trailing element is dropped. For ("a","1","b")
     * the loop sets a to 1, then i becomes 2, 2 < 2 fails, and "b" is ignored. One- and two-string
     * calls go to the String and (String, Object) constructors instead, since Java prefers
     * non-varargs overloads.
     */
    public FMDictionary(String... keysAndVals) {
        for (int i = 0; i < keysAndVals.length - 1; i += 2) {
            setObjectForKey(keysAndVals[i], keysAndVals[i + 1]);
        }
    }

    /**
     * Writes the getJson form. With encrypted set, the JSON text is encrypted and written as a
     * string through FMFile; otherwise FMJSON writes it directly.
     */
    public void writeToFile(String filePath, boolean encrypted) {
        FMJSON json = getJson();
        if (encrypted) {
            String unencryptedData = json.toString();
            FMCrypt crypt = new FMCrypt();
            String encryptedData = crypt.encryptFM2049(unencryptedData);

            FMFile file = new FMFile(filePath);
            file.writeFromString(encryptedData);
        } else {
            json.writeToJsonFile(filePath);
        }
    }


    /**
     * Reads the map and then the key list, the same order writeToParcel writes them, so changing
     * one order without the other breaks unparceling.
     */
    public FMDictionary(Parcel in) {
        mData = in.readHashMap(FMDictionary.class.getClassLoader());
        mDataKeys = in.readArrayList(ArrayList.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeMap(mData);
        out.writeList(mDataKeys);
    }

    public static final Parcelable.Creator<FMDictionary> CREATOR = new Parcelable.Creator<FMDictionary>() {
        public FMDictionary createFromParcel(Parcel in) {
            return new FMDictionary(in);
        }

        public FMDictionary[] newArray(int size) {
            return new FMDictionary[size];
        }
    };

    /**
     * A null key is ignored and a null value removes the key, so null is never stored. Setting an
     * existing key replaces its value but keeps its position: with keys [a, b], setting a again
     * leaves [a, b].
     */
    public void setObjectForKey(String key, Object value) {
        if (key == null) {
            return;
        }

        if (value == null) {
            removeObjectForKey(key);
            return;
        }
        int index = mDataKeys.indexOf(key);

        // Nested dictionaries and arrays are stored as they are, so later changes to them show in
        // this dictionary. Any other value is wrapped in a new FMObject; an FMObject is copied, not
        // nested.
        mData.put(key, wrap(value));

        if (index < 0) {
            mDataKeys.add(key);
        }
    }

    public void addEntriesFromDictionary(FMDictionary newEntries) {
        ArrayList<String> keys = newEntries.getAllKeys();
        for (String key : keys) {
            Object obj = newEntries.objectForKey(key);
            setObjectForKey(key, obj);
        }
    }

    public void removeObjectForKey(String key) {
        if (key == null) {
            return;
        }

        mData.remove(key);

        int index = mDataKeys.indexOf(key);
        if (index >= 0) {
            mDataKeys.remove(index);
        }
    }

    /**
     * Never returns null: a null or missing key gives an empty new FMObject, so callers can chain
     * calls. Stored FMObject types come back as the same instance, while any other stored value is
     * wrapped in a new FMObject on each call.
     */
    public FMObject objectForKey(String key) {
        if (key == null) {
            return new FMObject();
        }
        if (!mData.containsKey(key)) {
            return new FMObject();
        }

        Object object = mData.get(key);

        if (object instanceof FMDictionary) {
            return (FMDictionary) object;
        } else if (object instanceof FMArray) {
            return (FMArray) object;
        } else if (object instanceof FMObject) {
            return (FMObject) object;
        } else {
            return new FMObject(object);
        }
    }

    public void removeAllObjects() {
        mData.clear();
        mDataKeys.clear();
    }

    /**
     * Returns the live key list, not a copy, so adding or removing through it changes iteration
     * order without touching mData.
     */
    public ArrayList<String> getAllKeys() {
        return mDataKeys;
    }

    @Override
    public String toString() {
        return getStringForLog("");
    }

    /**
     * Builds indented, JSON-like text for logging, recursing into nested dictionaries and arrays
     * with one more tab of prefix per level; null values print as -NULL-.
     */
    String getStringForLog(String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n" + prefix + "{\n");

        for (String key : mDataKeys) {
            Object obj = mData.get(key);

            if (obj instanceof FMDictionary) {
                sb.append(prefix + "\t\"" + key + "\" : ");
                sb.append("\t" + ((FMDictionary) obj).getStringForLog(prefix + "\t"));
            } else if (obj instanceof FMArray) {
                sb.append("\t" + prefix + "\"" + key + "\" : ");
                sb.append("\t" + ((FMArray) obj).getStringForLog(prefix + "\t"));
            } else {
                sb.append("\t" + prefix + "\"" + key + "\" : ");
                String str = (obj == null) ? "-NULL-" : obj.toString();
                sb.append(str);
                sb.append("\n");
            }
        }

        sb.append(prefix + "}\n");
        return sb.toString();
    }

    /**
     * Builds a new FMJSON object in key order. Nested dictionaries and arrays recurse, other
     * FMObject values are written as their getString result, and raw values are passed as they
     * are.
     */
    public FMJSON getJson() {
        FMJSON json = new FMJSON("{}");


        for (String key : mDataKeys) {
            Object obj = mData.get(key);

            if (obj instanceof FMDictionary) {
                FMDictionary dict = (FMDictionary) obj;
                FMJSON sub = dict.getJson();
                json.addEditWithKey(key, sub);
            } else if (obj instanceof FMArray) {
                FMArray array = (FMArray) obj;
                FMJSON arr = array.getJson();
                json.addEditWithKey(key, arr);
            } else if (obj instanceof FMObject) {
                json.addEditWithKey(key, ((FMObject) obj).getString());
            } else {
                json.addEditWithKey(key, obj);
            }
        }


        return json;
    }

    /**
     * Clears existing content first, so loading replaces rather than merges. A null FMJSON, or one
     * without a JSON object, leaves the dictionary empty, and key order follows the JSONObject
     * iterator.
     */
    private void initializeFromJson(FMJSON json) {
        removeAllObjects();
        if (json == null) {
            return;
        }

        JSONObject jsonObject = json.getJsonObject();
        if (jsonObject == null) {
            return;
        }

        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            //if dictionary
            if (json.key(key).getJsonObject() != null) {
                FMDictionary dict = new FMDictionary(json.key(key));
                setObjectForKey(key, dict);
            } else if (json.key(key).getJsonArray() != null) {
                FMArray array = new FMArray(json.key(key));
                setObjectForKey(key, array);
            } else {

                setObjectForKey(key, json.key(key).value());
            }
        }
    }


}
