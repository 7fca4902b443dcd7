package oracle.gss.util;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import standin.kernel.CharSets;

/**
 * Stand-in for the database's mapping between its NLS names and Java's locales and charsets, over
 * the JDK's locale data: an NLS language or territory name is the English name of the language or
 * country in upper case (German: GERMAN, Germany: GERMANY), an NLS locale is LANGUAGE_TERRITORY.
 * Names it does not know give null. The database's default names AMERICAN and AMERICA stand for
 * English and the United States.
 */
public class NLSLocale {

    private static final NLSLocale instance = new NLSLocale();

    private NLSLocale() {}

    public static NLSLocale getInstance() {
        return instance;
    }

    /** The ISO language code of an NLS language. */
    public String getJavaLanguage(String nlsLanguage) {
        if ("AMERICAN".equals(nlsLanguage))
            return "en";
        for (String code : Locale.getISOLanguages()) {
            if (nlsName(new Locale(code).getDisplayLanguage(Locale.ENGLISH)).equals(nlsLanguage))
                return code;
        }
        return null;
    }

    /** The ISO country code of an NLS territory. */
    public String getJavaTerritory(String nlsTerritory) {
        if ("AMERICA".equals(nlsTerritory))
            return "US";
        for (String code : Locale.getISOCountries()) {
            if (nlsName(new Locale("", code).getDisplayCountry(Locale.ENGLISH)).equals(nlsTerritory))
                return code;
        }
        return null;
    }

    /** The Java locale of an NLS language and territory; null if the language is unknown. */
    public Locale getJavaLocale(String nlsLanguage, String nlsTerritory) {
        String language = getJavaLanguage(nlsLanguage);
        String country = nlsTerritory == null ? null : getJavaTerritory(nlsTerritory);
        return language == null ? null : new Locale(language, country == null ? "" : country);
    }

    /** The Java charset name of a database (NLS) or Java charset name; null if unknown. */
    public String getJavaCharset(String name) {
        int id = CharSets.id(name);
        return id == 0 ? null : CharSets.charset(id).name();
    }

    public String getNLSTerritory(Locale locale) {
        return locale.getCountry().length() == 0 ? null : getNLSTerritory(locale.getCountry());
    }

    public String getNLSLanguage(Locale locale) {
        String name = nlsName(locale.getDisplayLanguage(Locale.ENGLISH));
        return name.length() == 0 ? null : name;
    }

    /** The NLS language of an ISO language code. */
    public String getNLSLanguage(String javaLanguage) {
        return getNLSLanguage(new Locale(javaLanguage));
    }

    /** The NLS territory of an ISO country code. */
    public String getNLSTerritory(String javaTerritory) {
        String name = nlsName(new Locale("", javaTerritory).getDisplayCountry(Locale.ENGLISH));
        return name.length() == 0 ? null : name;
    }

    /** The NLS locales (LANGUAGE_TERRITORY) of the Java locales that have a country. */
    public Enumeration enumNLSLocales() {
        Vector names = new Vector();
        for (Locale l : Locale.getAvailableLocales()) {
            String language = getNLSLanguage(l);
            String territory = getNLSTerritory(l.getCountry());
            if (language != null && territory != null && !names.contains(language + "_" + territory))
                names.addElement(language + "_" + territory);
        }
        return names.elements();
    }

    public Enumeration enumJavaLocales() {
        Vector locales = new Vector();
        Collections.addAll(locales, Locale.getAvailableLocales());
        return locales.elements();
    }

    public Enumeration enumNLSCharsets() {
        Vector names = new Vector();
        Collections.addAll(names, CharSets.names());
        return names.elements();
    }

    public Enumeration enumJavaCharsets() {
        return Collections.enumeration(Charset.availableCharsets().keySet());
    }

    private static String nlsName(String englishName) {
        return englishName.toUpperCase(Locale.ENGLISH);
    }
}
