/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

import java.math.BigDecimal;

public class CurrencyValue {

	private BigDecimal value;
	private String currencyCode;
	private long conversionDate;

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setConversionDate(long conversionDate) {
		this.conversionDate = conversionDate;
	}

	@Override
	public String toString() {
		return value + " " + currencyCode + " " + conversionDate;
	}
}
