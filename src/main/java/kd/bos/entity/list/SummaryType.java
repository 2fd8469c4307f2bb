package kd.bos.entity.list;

/**
 * How a grid column is totalled; the values run from NOT (0) through SUM (1) to COUNT (5), the summing kinds
 * being SUM to COUNT.
 */
public enum SummaryType {
	NOT(0), SUM(1), AVG(2), MAX(3), MIN(4), COUNT(5);

	private final int value;

	SummaryType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
