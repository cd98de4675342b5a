/*
 * Holds a static Resources reference and the theme and language choices, with each enum value
 * paired with the code it is stored under.
 */
package com.mivador.niraesp;

import android.content.res.Resources;

public class Resource
{
    public static Resources resources;

    public enum ThemeType
    {
        Dark(1), Light(0);

        public int value;

        ThemeType(int value)
        {
            this.value = value;
        }

        public static ThemeType getThemeType(int value)
        {
            // Maps a stored number back to its theme: 1 gives Dark, 0 gives Light, and any other
            // number gives null.
            return value == Dark.value ? Dark : value == Light.value ? Light : null;
        }
    }

    public enum LanguageType
    {
        Persian("fa", "فارسی"), English("en", "English");

        public String value;
        public String name;

        LanguageType(String value, String name)
        {
            this.value = value;
            this.name = name;
        }

        public static LanguageType getLanguageType(String value)
        {
            // Maps a language code such as "fa" or "en" to its entry; any other code, or null,
            // gives null.
            return Persian.value.equals(value) ? Persian : English.value.equals(value) ? English : null;
        }
    }
}
