/*
 * Gives Iconify the fa7 font asset path and its glyph list, an enum whose constants each carry
 * their character in that font.
 */
package ca.bravarex.farhadlibrary.fonticon;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Iconify module of the library's second own icon font; its keys start with "fa7-icon-".
 */
public class FAFontModule7 implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "iconfonts/fa7.ttf";
    }

    @Override
    public Icon[] characters() {
        return Icons.values();
    }

    enum Icons implements Icon {
        fa7_icon_PlayCircleFill('\u25b6'),
        fa7_icon_PlayAlt('\u25b7'),
        fa7_icon_PauseAlt('\u2016');

        private final char mCharacter;

        Icons(char character) {
            mCharacter = character;
        }

        @Override
        public String key() {
            // Underscores become hyphens, so fa7_icon_PlayAlt is registered under the key
            // fa7-icon-PlayAlt.
            return name().replace('_', '-');
        }

        @Override
        public char character() {
            return mCharacter;
        }
    }
}
