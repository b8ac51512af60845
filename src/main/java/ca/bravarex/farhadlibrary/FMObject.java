/*
 * Wraps one value of any type and converts it on demand to a number, boolean, string, or nested
 * dictionary or array. Getters never throw: a failed conversion yields 0, false, or an empty
 * container, so callers cannot tell a missing value from a zero. wrap is the rule containers use
 * to store values. Parcelable support writes and reads the single wrapped value.
 */
package ca.bravarex.farhadlibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class FMObject implements Parcelable {


    /**
     * May be null, a boxed primitive from the typed constructors, a String, or any other object.
     */
    private Object mValue;
    public FMObject() {
        super();
        mValue = null;
    }
    public FMObject(int value) {
        super();
        this.mValue = value;
    }
    public FMObject(long value) {
        super();
        this.mValue = value;
    }
    public FMObject(float value) {
        super();
        this.mValue = value;
    }
    public FMObject(double value) {
        super();
        this.mValue = value;
    }
    public FMObject(String value) {
        super();
        this.mValue = value;
    }
    /**
     * Overloads are picked at compile time: new FMObject(5) stores an Integer, while a value typed
     * as Object lands here unchanged.
     */
    public FMObject(Object value) {
        super();
        this.mValue = value;
    }

    /**
     * Copies the reference, so both objects share the same wrapped value.
     */
    public FMObject(FMObject value) {
        super();
        this.mValue = value.mValue;
    }

    /**
     * How dictionaries and arrays store a value: a dictionary or an array as it is, an FMObject as
     * a copy, anything else wrapped in a new FMObject.
     */
    static Object wrap(Object value) {
        // Example: wrap(dict) returns dict itself, wrap(fmObj) returns a new copy sharing fmObj's
        // value, wrap("a") returns new FMObject("a").
        if ((value instanceof FMDictionary) || (value instanceof FMArray)) {
            return value;
        }
        return (value instanceof FMObject) ? new FMObject((FMObject) value) : new FMObject(value);
    }

    // Getters
    public int getInteger() {
        // Example: Double 3.9 gives 3; "42" gives 42; "4.2" or null (read as "null") fails to
        // parse and gives 0.
        int  result = 0;
        try {
            // A number, such as 1.5 read from JSON, is truncated; text must be a whole number.
            if (getObject() instanceof Number)
                return ((Number) getObject()).intValue();
            result = Integer.parseInt(getString());
        } catch (Exception ex)
        {

        }
        return result;
    }

    /**
     * Same rules as getInteger but with long range; "9000000000" parses here though it overflows
     * getInteger.
     */
    public long getLong() {
        long  result = 0l;
        try {
            if (getObject() instanceof Number)
                return ((Number) getObject()).longValue();
            result = Long.parseLong(getString());
        } catch (Exception ex)
        {

        }
        return result;
    }

    public float getFloat() {
        float  result = 0;
        try {
            // Parses the string form, so Integer 2 becomes "2" and then 2.0; a null value fails on
            // "null" and gives 0.
            result = Float.parseFloat(getString());
        } catch (Exception ex)
        {

        }
        return result;
    }

    public double getDouble() {

        double  result = 0;
        try {
            result = Double.parseDouble(getString());
        } catch (Exception ex)
        {

        }
        return result;

    }

    public boolean getBoolean() {

        boolean result = false;
        try {
            // parseBoolean never throws: only "true" in any case gives true, and anything else,
            // numbers included, gives false.
            result = Boolean.parseBoolean(getString());
        } catch (Exception ex)
        {

        }
        return result;

    }

    public String getString() {
        String result = "";
        try {
            // String.valueOf on a null Object returns "null", so a null value reads back as that
            // text, not as "".
            result = String.valueOf(getObject());
        } catch (Exception ex)
        {

        }
        return result;

    }

    public Object getObject()  {
        return mValue;
    }

    /**
     * Checks the object itself, then its value, then one level of nested FMObject; otherwise it
     * returns a fresh empty dictionary that is not stored here.
     */
    public FMDictionary getDictionary() {
        if (this instanceof FMDictionary)
            return  (FMDictionary)this;
        else if (getObject() instanceof FMDictionary)
            return (FMDictionary)getObject();
        else if (getObject() instanceof  FMObject) {
            FMObject object = (FMObject)getObject();
            if (object.getObject() instanceof FMDictionary)
                return (FMDictionary)(object)
                        .getObject();
        }
        return new FMDictionary();
    }

    /**
     * Same search as getDictionary; a fresh empty array returned at the end is not stored back
     * into this object.
     */
    public FMArray getArray() {
        if (this instanceof FMArray)
            return  (FMArray)this;
        else if (getObject() instanceof FMArray)
            return (FMArray)getObject();
        else if (getObject() instanceof FMObject) {
            FMObject object = (FMObject)getObject();
            if (object.getObject() instanceof FMArray)
                return (FMArray)(object)
                        .getObject();
        }
        return new FMArray();
    }

    public boolean isNull() {
        return  (getObject() == null);
    }

    @Override
    public String toString() {
        // Logs an error on every call, then returns the value prefixed with "(FMValue) ".
        L4A.NSLOG_ERROR ("*************** WARNING USING TOSTRING ON FMOBJECT *****************");
        return "(FMValue) " + getString();
    }

    /**
     * Compares wrapped values with Objects.equals, so FMObject(5) equals FMObject(5) but not
     * FMObject(5L).
     */
    @Override
    public boolean equals(Object obj) {
        // Two objects that both wrap null are equal.
        if (obj instanceof  FMObject)
            return  java.util.Objects.equals(((FMObject)obj).getObject(), this.getObject());
        else
        return super.equals(obj);
    }

    // Parcels
    protected FMObject(Parcel in) {
        // The library's loader, so a wrapped dictionary or array can be read back
        mValue = in.readValue(FMObject.class.getClassLoader());
    }

    public static final Creator<FMObject> CREATOR = new Creator<FMObject>() {
        @Override
        public FMObject createFromParcel(Parcel in) {
            return new FMObject(in);
        }

        @Override
        public FMObject[] newArray(int size) {
            return new FMObject[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The value must be a type Parcel.writeValue can write; the Parcel constructor reads it
        // back with readValue.
        dest.writeValue(mValue);
    }
}
