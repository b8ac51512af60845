/*
 * Holds one program's fields: id, text, low, medium and high download links with sizes, duration
 * text, and two image sizes.
 */
package ca.bravarex.istgah5.core;

public class FAProgram {
    private String fileID;
    private String title;
    private String description;

    private String linkLow;
    private String linkMedium;
    private String linkHigh;

    private long sizeLow;
    private long sizeMedium;
    private long sizeHigh;

    private String durationString;

    private String image40;
    private String image500;
}
