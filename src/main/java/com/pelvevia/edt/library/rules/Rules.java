/*
 * Static string rules that each take a possibly null value and return an Optional, where an empty
 * result means the value is removed. drop always empties, pass wraps the input as it is, md5 and
 * sha256 replace non-empty text with a lowercase hex digest, and trunc2 cuts digits after the
 * first dot down to two.
 */
package com.pelvevia.edt.library.rules;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

public class Rules {

    /**
     * Ignores its input, so any value, null included, becomes empty.
     */
    public static Optional<String> drop(String value) {
        return Optional.<String>empty();
    }

    public static Optional<String> pass(String value) {
        return Optional.ofNullable(value);
    }

    /**
     * Null and "" both give empty rather than a digest of nothing; any other text becomes 32
     * lowercase hex characters.
     */
    public static Optional<String> md5(final String value) {
        Optional<String> maybeValue = Optional.ofNullable(value);

        if (value != null && value.length() > 0) {
            return maybeValue.map(v -> {
                MessageDigest md = null;
                try {
                    // A new digest instance is fetched on each call, and the checked lookup
                    // failure is rethrown unchecked.
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }
                md.update(value.getBytes());
                byte[] digest = md.digest();
                return DatatypeConverter.printHexBinary(digest).toLowerCase();
            });
        }

        return Optional.<String>empty();

    }

    /**
     * Same flow as md5, but the result is 64 lowercase hex characters.
     */
    public static Optional<String> sha256(final String value)
    {
        Optional<String> maybeValue = Optional.ofNullable(value);

        if (value != null && value.length() > 0) {
            return maybeValue.map(v -> {
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }
                md.update(value.getBytes());
                byte[] digest = md.digest();
                return DatatypeConverter.printHexBinary(digest).toLowerCase();
            });
        }

        return Optional.<String>empty();
    }

    /**
     * Null or "" gives empty. Traces: "3.14159" gives "3.14", ".5" gives "0.5", "7." stays "7.",
     * "42" stays "42", and "1.2.3" gives "1.2." because only the first dot splits.
     */
    public static Optional<String> trunc2(String value)
    {
        String output = "";
        Optional<String> retval = Optional.empty();

        if (value != null && value.length() > 0) {

            if (value.contains(".")) {

                // split takes a regex, so the dot is quoted, since a bare "." would match every
                // character; the limit of 2 keeps everything after the first dot in one piece.
                String[] arrOfStr = value.split(Pattern.quote("."), 2);

                if (arrOfStr[0].length() == 0) {
                    arrOfStr[0] = "0";
                }

                if (arrOfStr[1].length() > 2) {
                    output = arrOfStr[0] + "." + arrOfStr[1].substring(0, 2);
                } else {
                    output = arrOfStr[0] + "." + arrOfStr[1];
                }
            } else if (value.indexOf(".") < 0) {
                output = value;
            }

            retval = Optional.ofNullable(output);
        }

        return retval;
    }

}
