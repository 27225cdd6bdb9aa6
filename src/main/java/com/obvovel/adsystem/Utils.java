/*
 * Shared helpers: a weak-reference walk that prunes dead or rejected entries, JSON helpers that
 * swallow parse and put errors and return null or empty results, stream and class-path reading,
 * lowercase hex for digests, and a parser turning store price text into a number plus the
 * country's currency code.
 */
package com.obvovel.adsystem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {
    private Utils() {}

    public interface Action<T> {
        /** @return true to drop the element from the collection. */
        boolean perform(T elem);
    }

    /**
     * Adapts a void callback by always returning false, so ForEach drops only cleared references
     * for it.
     */
    public interface SimpleAction<T> extends Action<T> {
        void simplePerform(T elem);

        @Override
        default boolean perform(T elem) {
            simplePerform(elem);
            return false;
        }
    }

    /**
     * Runs the action on each live element of a copy, so the collection may change meanwhile.
     * Cleared references and those whose action returns true are removed from the collection,
     * and returned.
     */
    @NonNull
    public static <T> Set<WeakReference<T>> ForEach(@NonNull Collection<WeakReference<T>> elems, @NonNull Action<T> action) {
        Set<WeakReference<T>> removed = new HashSet<>();
        // Walks a snapshot so removals can't break iteration; with refs [a, cleared, b] and an
        // action returning true for b, the cleared ref and b's ref are removed and returned.
        for (WeakReference<T> ref : new ArrayList<>(elems)) {
            T elem = ref.get();
            if (elem == null || action.perform(elem)) {
                elems.remove(ref);
                removed.add(ref);
            }
        }
        return removed;
    }

    /** Puts value under key (collections, maps and arrays as JSON); null removes the key. */
    public static void JSONPut(@NonNull JSONObject json, @NonNull String key, @Nullable Object value) {
        if (value == null) {
            json.remove(key);
            return;
        }
        // wrap turns collections, maps and arrays into JSONArray or JSONObject; when it returns
        // null, toString is stored instead.
        Object wrapped = JSONObject.wrap(value);
        try {
            // A value put rejects, such as a NaN double, leaves the key unchanged.
            json.put(key, wrapped != null ? wrapped : value.toString());
        } catch (JSONException ignored) {
        }
    }

    @Nullable
    public static JSONObject JSONParse(@Nullable String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    @Nullable
    public static JSONArray JSONParseArray(@Nullable String text) {
        if (text == null) return null;
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    @NonNull
    public static JSONObject JSONCopy(@Nullable JSONObject json) {
        // A round trip through text gives a deep copy; null yields an empty object.
        JSONObject copy = JSONParse(json == null ? null : json.toString());
        return copy != null ? copy : new JSONObject();
    }

    /** A copy of base with every key of extension put over it. */
    @NonNull
    public static JSONObject JSONExtend(@Nullable JSONObject base, @Nullable JSONObject extension) {
        return JSONExtend(base, extension, false);
    }

    /** Puts every key of extension over base, into base itself when inPlace, else into a copy. */
    @NonNull
    public static JSONObject JSONExtend(@Nullable JSONObject base, @Nullable JSONObject extension, boolean inPlace) {
        // With inPlace but a null base, a fresh empty object is used.
        JSONObject result = inPlace && base != null ? base : JSONCopy(base);
        if (extension != null) {
            for (Iterator<String> keys = extension.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Merging is one level deep: {"a":{"x":1},"b":2} extended by {"a":{"y":3}} gives
                // {"a":{"y":3},"b":2}, and nested values from extension are put as the same
                // objects.
                JSONPut(result, key, extension.opt(key));
            }
        }
        return result;
    }

    /** Puts each provider's parameters and modules into json, under the provider's name. */
    public static void JSONExtendParams(@NonNull JSONObject json, @NonNull Object[] providers) {
        // Non-Provider elements are skipped; providers sharing a name leave the later one's entry.
        for (Object service : providers) {
            if (service instanceof Provider) {
                Provider provider = (Provider) service;
                JSONObject params = provider.GetParameters(new JSONObject());
                provider.WriteConnectedModulesToJson(params);
                JSONPut(json, provider.GetName(), params);
            }
        }
    }

    @NonNull
    public static JSONObject JSONEmptyIfNull(@Nullable JSONObject json) {
        return json != null ? json : new JSONObject();
    }

    public static int OptIntFormJson(@Nullable JSONObject json, @NonNull String key, int fallback) {
        // Fallback covers a null object, a missing key, or a value not readable as a number.
        return json != null ? json.optInt(key, fallback) : fallback;
    }

    public static long OptLongFormJson(@Nullable JSONObject json, @NonNull String key, long fallback) {
        return json != null ? json.optLong(key, fallback) : fallback;
    }

    @NonNull
    public static String InputStreamToString(@NonNull InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Bytes are decoded once at the end, so a UTF-8 character split across two reads still
            // decodes whole.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** The properties file of that name on the class path; empty when there is none. */
    @NonNull
    public static Properties ReadPropertiesFile(@NonNull String name) {
        Properties properties = new Properties();
        try (InputStream in = Utils.class.getClassLoader().getResourceAsStream(name)) {
            // A missing resource gives empty properties; read errors are swallowed.
            if (in != null) properties.load(in);
        } catch (IOException | RuntimeException ignored) {
        }
        return properties;
    }

    @NonNull
    public static String AsHex(@NonNull byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Negative bytes print unsigned: -1 gives "ff", 10 gives "0a", so a 32-byte SHA-256
            // digest gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Reads a store's formatted price, such as "$4.99" or "1.234,50 €", for a store country. */
    public static final class PriceParser {
        private PriceParser() {}

        public static final class Price {
            private final double value;
            @NonNull
            private final String currency;

            Price(double value, @NonNull String currency) {
                this.value = value;
                this.currency = currency;
            }

            public double GetValue() {
                return value;
            }

            @NonNull
            public String GetCurrency() {
                return currency;
            }
        }

        /**
         * The currency is the country's; of the separators, the last one followed by one or two
         * digits is the decimal point, the others group thousands.
         */
        @NonNull
        public static Price Parse(@Nullable String price, @Nullable String countryCode) throws InvalidParameterException {
            if (price == null || countryCode == null) {
                throw new InvalidParameterException("No price or country");
            }
            String currency;
            try {
                // The currency comes from the country, not the text's symbol; a country with no
                // currency makes getInstance return null, hence the NullPointerException catch.
                currency = Currency.getInstance(new Locale("", countryCode)).getCurrencyCode();
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new InvalidParameterException("Unknown country " + countryCode);
            }
            // Keeps only digits and separators, so "1.234,50 €" becomes "1.234,50".
            String number = price.replaceAll("[^0-9.,]", "");
            int separator = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
            int decimals = number.length() - separator - 1;
            // Three or more digits after the last separator make it a thousands separator: "1,234"
            // keeps it in whole, giving 1234.0.
            String whole = separator >= 0 && decimals <= 2 ? number.substring(0, separator) : number;
            String fraction = separator >= 0 && decimals <= 2 ? number.substring(separator + 1) : "";
            whole = whole.replaceAll("[.,]", "");
            if (whole.isEmpty() && fraction.isEmpty()) {
                throw new InvalidParameterException("No number in " + price);
            }
            // Missing parts become 0, so ",5" gives 0.5 and "5." gives 5.0.
            return new Price(Double.parseDouble((whole.isEmpty() ? "0" : whole) + "." + (fraction.isEmpty() ? "0" : fraction)), currency);
        }
    }
}
