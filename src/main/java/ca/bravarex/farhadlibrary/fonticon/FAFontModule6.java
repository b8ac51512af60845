package ca.bravarex.farhadlibrary.fonticon;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Iconify module of the library's first own icon font; its keys start with "fa6-icon-". No
 * screen uses one of its icons yet.
 */
public class FAFontModule6 implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "iconfonts/fa6.ttf";
    }

    @Override
    public Icon[] characters() {
        // An empty list declares no keys, so no "fa6-icon-" key resolves to an icon here.
        return new Icon[0];
    }
}
