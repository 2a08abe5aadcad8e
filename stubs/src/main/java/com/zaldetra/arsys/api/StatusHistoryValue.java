/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

public class StatusHistoryValue extends java.util.ArrayList<StatusHistoryItem> {

	private static final long serialVersionUID = 1L;
}
