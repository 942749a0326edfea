/*
 * Parses a colon-separated, type-tagged text form back into a map of keys to boxed primitives,
 * strings, dates, arrays of these, or null. Each value is a tag token followed by its payload
 * tokens and a closing ':', which the matching decoder consumes with skip. Lower-case tags are
 * single values and upper-case tags are arrays whose elements are themselves tagged values decoded
 * through decodeObject. The input starts with a tagged integer entry count, followed by that many
 * string-tagged keys, each paired with a tagged value.
 */
package com.sydeto.dbmaster.gwt.module.tools.model;

import com.sydeto.dbmaster.gwt.module.tools.client.model.json.PrimitiveMapEncoder;
import com.sydeto.persistence.shared.entity.util.PrimitiveMap;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public class PrimitiveMapDecoder {
    
    public static Map<String, Object> decode(String encoded) {
        Map<String, Object> map = new HashMap<String, Object>();
        Scanner scanner = new Scanner(encoded);
        scanner.useDelimiter(":");
        scanner.useLocale(Locale.ROOT);
        // The count must itself be tagged, e.g. "i:2:" for two entries.
        int length = decodeInteger(scanner);
        for (int i=0; i<length; i++) {
            String key = decodeString(scanner);
            Object value = decodeObject(scanner);
            // A repeated key replaces the earlier value; input after the last counted entry is not
            // read.
            map.put(key, value);
        }
        return map;
    }
    
    private static Object decodeObject(Scanner scanner) {
        // hasNext matches the whole next token against the tag, so "s" matches only a lone "s"
        // token, never a token that merely starts with s.
        if (scanner.hasNext("n")) {
            return decodeNull(scanner);
        } else if (scanner.hasNext("i")) {
            return decodeInteger(scanner);
        } else if (scanner.hasNext("I")) {
            return decodeIntegerArray(scanner);
        } else if (scanner.hasNext("s")) {
            return decodeString(scanner);
        } else if (scanner.hasNext("S")) {
            return decodeStringArray(scanner);
        } else if (scanner.hasNext("y")) {
            return decodeByte(scanner);
        } else if (scanner.hasNext("Y")) {
            return decodeByteArray(scanner);
        } else if (scanner.hasNext("c")) {
            return decodeShort(scanner);
        } else if (scanner.hasNext("C")) {
            return decodeShortArray(scanner);
        } else if (scanner.hasNext("d")) {
            return decodeDouble(scanner);
        } else if (scanner.hasNext("D")) {
            return decodeDoubleArray(scanner);
        } else if (scanner.hasNext("b")) {
            return decodeBoolean(scanner);
        } else if (scanner.hasNext("B")) {
            return decodeBooleanArray(scanner);
        } else if (scanner.hasNext("t")) {
            return decodeDate(scanner);
        } else if (scanner.hasNext("T")) {
            return decodeDateArray(scanner);
        } else if (scanner.hasNext("l")) {
            return decodeLong(scanner);
        } else if (scanner.hasNext("L")) {
            return decodeLongArray(scanner);
        } else if (scanner.hasNext("f")) {
            return decodeFloat(scanner);
        } else if (scanner.hasNext("F")) {
            return decodeFloatArray(scanner);
        } else {
            // An unknown tag is consumed and reported as the exception message.
            throw new IllegalArgumentException(scanner.next());
        }
    }
    
    
    private static Object decodeNull(Scanner scanner) {
        // Null has no payload, only the tag and its closing delimiter.
        scanner.next("n");
        scanner.skip(":");
        return null;
    }
    
    
    private static Byte decodeByte(Scanner scanner) {
        scanner.next("y");
        Byte result = scanner.nextByte();
        scanner.skip(":");
        return result;
    }

    private static Short decodeShort(Scanner scanner) {
        scanner.next("c");
        Short result = scanner.nextShort();
        scanner.skip(":");
        return result;
    }

    private static Float decodeFloat(Scanner scanner) {
        scanner.next("f");
        // nextFloat and nextDouble parse with the scanner's root locale, so the decimal separator
        // is always a dot.
        Float result = scanner.nextFloat();
        scanner.skip(":");
        return result;
    }

    private static Double decodeDouble(Scanner scanner) {
        scanner.next("d");
        Double result = scanner.nextDouble();
        scanner.skip(":");
        return result;
    }

    private static Boolean decodeBoolean(Scanner scanner) {
        scanner.next("b");
        Boolean result = scanner.nextBoolean();
        scanner.skip(":");
        return result;
    }

    private static Date decodeDate(Scanner scanner) {
        scanner.next("t");
        // The payload is milliseconds since the epoch, as taken by the Date(long) constructor.
        Date result = new Date(scanner.nextLong());
        scanner.skip(":");
        return result;
    }

    private static Long decodeLong(Scanner scanner) {
        scanner.next("l");
        Long result = scanner.nextLong();
        scanner.skip(":");
        return result;
    }

    private static Integer decodeInteger(Scanner scanner) {
        scanner.next("i");
        Integer result = scanner.nextInt();
        scanner.skip(":");
        return result;
    }

    /**
     * Payload is the text length then the text split on ':' into tokens, because the text may
     * itself contain colons.
     */
    private static String decodeString(Scanner scanner) {
        scanner.next("s");
        int size = scanner.nextInt();
        String result = "";
        // Tokens are joined back with ':' until the result passes the length, since the leading
        // ':' adds one. For "a:b" with size 3: ":a" has length 2, so another token is read, giving
        // ":a:b" with length 4, and the loop stops.
        while (size>0 && result.length()<=size) {
            result += ":" + scanner.next();
        }
        scanner.skip(":");
        
        // The leading ':' added before the first token is dropped; size 0 reads no tokens and
        // returns "".
        return result.length()>0?result.substring(1):result;
    }

    private static String[] decodeStringArray(Scanner scanner) {
        scanner.next("S");
        int size = scanner.nextInt();
        String[] result = new String[size];
        for(int i=0; i<result.length; i++) {
           // Each element carries its own tag, so an element may be null via "n", and an element
           // of another type fails this cast with ClassCastException.
           result[i]=(String)decodeObject(scanner);
        }
        // After the elements, one more ':' is consumed; for an empty array this is the delimiter
        // after the count.
        scanner.skip(":");
        return result;
    }

    private static Integer[] decodeIntegerArray(Scanner scanner) {
        scanner.next("I");
        int size = scanner.nextInt();
        Integer[] result = new Integer[size];
        for(int i=0; i<result.length; i++) {
            result[i]=(Integer)decodeObject(scanner);
        }
        scanner.skip(":");
        return result;
    }

    private static Byte[] decodeByteArray(Scanner scanner) {
        scanner.next("Y");
        int size = scanner.nextInt();
        Byte[] result = new Byte[size];
        for(int i=0; i<result.length; i++) {
            result[i]=(Byte)decodeObject(scanner);
        }
        scanner.skip(":");
        return result;
    }

    private static Short[] decodeShortArray(Scanner scanner) {
        scanner.next("C");
        int size = scanner.nextInt();
        Short[] result = new Short[size];
        for(int i=0; i<result.length; i++) {
            result[i]=(Short)decodeObject(scanner);
        }
        scanner.skip(":");
        return result;
    }

    private static Float[] decodeFloatArray(Scanner scanner) {
        scanner.next("F");
        int size = scanner.nextInt();
        Float[] result = new Float[size];
        for(int i=0; i<result.length; i++) {
            result[i]=(Float)decodeObject(scanner);
        }
        scanner.skip(":");
        return result;
    }

    private static Double[] decodeDoubleArray(Scanner scanner) {
        scanner.next("D");
        int size = scanner.nextInt();
        Double[] result = new Double[size];
        for(int i=0; i<result.length; i++) {
            result[i]=(Double)decodeObject(scanner);
        }
        scanner.skip(":");
        return result;
    }

    private static Boolean[] decodeBooleanArray(Scanner scanner) {
        scanner.next("B");
        int size = scanner.nextInt();
        Boolean[] result = new Boolean[size];
        for(int i=0; i<result.length; i++) {
            result[i]=(Boolean)decodeObject(scanner);
        }
        scanner.skip(":");
        return result;
    }

    private static Date[] decodeDateArray(Scanner scanner) {
        scanner.next("T");
        int size = scanner.nextInt();
        Date[] result = new Date[size];
        for(int i=0; i<result.length; i++) {
            result[i]=(Date)decodeObject(scanner);
        }
        scanner.skip(":");
        return result;
    }

    private static Long[] decodeLongArray(Scanner scanner) {
        scanner.next("L");
        int size = scanner.nextInt();
        Long[] result = new Long[size];
        for(int i=0; i<result.length; i++) {
            result[i]=(Long)decodeObject(scanner);
        }
        scanner.skip(":");
        return result;
    }

    /**
     * Round trip of a value containing colons and a newline, a null value and an array holding
     * only null, printed for inspection.
     */
    public static void main( String ... args ){
        PrimitiveMap map = new PrimitiveMap();
        map.put("a1", "asd:\n:");
        map.put("a2", null);
        map.put("a3", new String[]{null});
        
        String s = PrimitiveMapEncoder.encode(map);
        
        Map<String, Object> r = decode(s);
        System.out.println(r);
    }
}
