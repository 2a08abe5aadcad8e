/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

import java.util.Objects;

public class Value {

	private final Object value;
	private final DataType dataType;

	public Value() {
		this(null, DataType.NULL);
	}

	public Value(Object value, DataType dataType) {
		this.value = value;
		this.dataType = dataType;
	}

	public Value(Object value) {
		this(value, typeOf(value));
	}

	private static DataType typeOf(Object value) {
		if (value == null) {
			return DataType.NULL;
		} else if (value instanceof Integer) {
			return DataType.INTEGER;
		} else if (value instanceof Double) {
			return DataType.REAL;
		} else if (value instanceof DiaryListValue) {
			return DataType.DIARY;
		} else if (value instanceof Timestamp) {
			return DataType.TIME;
		} else if (value instanceof DateInfo) {
			return DataType.DATE;
		} else if (value instanceof Time) {
			return DataType.TIME_OF_DAY;
		} else if (value instanceof CurrencyValue) {
			return DataType.CURRENCY;
		} else if (value instanceof AttachmentValue) {
			return DataType.ATTACHMENT;
		} else if (value instanceof Keyword) {
			return DataType.KEYWORD;
		}
		return DataType.CHAR;
	}

	public Object getValue() {
		return value;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Value && Objects.equals(String.valueOf(value), String.valueOf(((Value) other).value));
	}

	@Override
	public int hashCode() {
		return String.valueOf(value).hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
