/*
 * Provides null-preserving value converters between the kinds of value a custom field can hold.
 * The kinds are integer, float, date, boolean and string, with select and multiselect sharing the
 * string converters. The converters are arranged in a 7×7 table indexed by source row and target
 * column. changeType returns at once when the source and target type are equal.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.custom.CustomFieldConfig;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class CustomFieldChangeType {
	/**
	 * Every converter returns null for a null input, so an empty field value stays empty whatever
	 * the target kind.
	 */
	private static IConverter<Integer, Float> itof=new IConverter<Integer, Float>(){public Float convert(Integer value){if(value==null)return null;return value.floatValue();}};
	private static IConverter<Integer, Boolean> itob=new IConverter<Integer, Boolean>(){public Boolean convert(Integer value){if(value==null)return null;return value!=0;}};
	private static IConverter<Integer, String> itos=new IConverter<Integer, String>(){public String convert(Integer value){if(value==null)return null;return String.valueOf(value);}};
	/**
	 * Math.round rounds half up, for example 2.5f gives 3 and -2.5f gives -2.
	 */
	private static IConverter<Float, Integer> ftoi=new IConverter<Float, Integer>(){public Integer convert(Float value){if(value==null)return null;return Math.round(value);}};
	private static IConverter<Float, Boolean> ftob=new IConverter<Float, Boolean>(){public Boolean convert(Float value){if(value==null)return null;return value!=0;}};
	/**
	 * The result always has three decimals, for example 1.5f gives "1.500". The separator follows
	 * the default locale because String.format is used without one.
	 */
	private static IConverter<Float, String> ftos=new IConverter<Float, String>(){public String convert(Float value){if(value==null)return null;return String.format("%.3f", value);}};
	private static IConverter<Date, String> dtos=new IConverter<Date, String>(){public String convert(Date value){if(value==null)return null;return null;}};
	private static IConverter<Boolean, Integer> btoi=new IConverter<Boolean, Integer>(){public Integer convert(Boolean value){if(value==null)return null;return value?1:0;}};
	private static IConverter<Boolean, Float> btof=new IConverter<Boolean, Float>(){public Float convert(Boolean value){if(value==null)return null;return value?1f:0;}};
	/**
	 * Booleans become "yes" or "no"; the two strings are interned once per converter instance.
	 */
	private static IConverter<Boolean, String> btos=new IConverter<Boolean, String>(){final String YES="yes".intern();final String NO="no".intern();public String convert(Boolean value){if(value==null)return null;return value?YES:NO;}};
	/**
	 * Integer.valueOf throws NumberFormatException for text such as "1.5" or "", whereas the float
	 * converter accepts "1.5".
	 */
	private static IConverter<String, Integer> stoi=new IConverter<String, Integer>(){public Integer convert(String value){if(value==null)return null;return Integer.valueOf(value);}};
	private static IConverter<String, Float> stof=new IConverter<String, Float>(){public Float convert(String value){if(value==null)return null;return Float.valueOf(value);}};
	private static IConverter<String, Date> stod=new IConverter<String, Date>(){public Date convert(String value){if(value==null)return null;
	try {
		// DateFormat.getInstance uses the SHORT date and time style of the default locale. A
		// ParseException is rethrown unchecked, so callers of convert need no checked-exception
		// handling.
		return DateFormat.getInstance().parse(value);
	} catch (ParseException e) {
		throw new RuntimeException(e);
	}}};
	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; every other string
	 * gives false.
	 */
	private static IConverter<String, Boolean> stob=new IConverter<String, Boolean>(){public Boolean convert(String value){if(value==null)return null;return Boolean.parseBoolean(value);}};

	/**
	 * Rows are the source kind and columns the target kind, both in the order Integer, Float,
	 * Date, Boolean, String, Multiselect, Select. For example, converts[0][3] is itob, so 0 maps
	 * to false and 5 maps to true. A null cell is either the same kind or a pair with no
	 * converter, such as Date to Integer. The raw IConverter array is assigned to the Object-typed
	 * field as an unchecked conversion.
	 */
	static IConverter<Object, Object>[][] converts = new IConverter[][] {
		// to																												from
		// Integer				Float				Date				Boolean				String				Multiselect			Select
		{ null, 				itof, 				null, 				itob, 				itos, 				itos, 				itos}, 				// Integer
		{ ftoi, 				null, 				null, 				ftob, 				ftos, 				ftos, 				ftos}, 				// Float
		{ null, 				null, 				null, 				null, 				dtos, 				dtos, 				dtos}, 				// Date
		{ btoi, 				btof, 				null, 				null, 				btos, 				btos, 				btos}, 				// Boolean
		{ stoi, 				stof, 				stod, 				stob, 				null, 				null, 				null}, 				// String
		{ stoi, 				stof, 				stod, 				stob, 				null, 				null, 				null}, 				// Multiselect
		{ stoi, 				stof, 				stod, 				stob, 				null, 				null, 				null}, 				// Select
	};
	
	/**
	 * The single-method contract lets each conversion be written as an anonymous class and stored
	 * in the table.
	 */
	public interface IConverter<T, V>{
		V convert(T value);
	}
	
	public static void changeType(CustomFieldConfig.Type from, CustomFieldConfig.Type to){
		if (from==to)return;
		// nothing to do
		
	}
}
