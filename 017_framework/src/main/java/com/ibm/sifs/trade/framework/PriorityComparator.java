package com.ibm.sifs.trade.framework;

import java.util.Comparator;

/**
 * 
 * Sort Risk Indicator on the basis of their priority, lowest first.
 */
class PriorityComparator implements Comparator<RiskIndicatorConfig>{
	@Override
	public int compare(RiskIndicatorConfig o1, RiskIndicatorConfig o2) {
		// Integer.compare avoids the overflow that subtracting two priorities could hit.
		return Integer.compare(o1.getPriority(), o2.getPriority());
	}
}
