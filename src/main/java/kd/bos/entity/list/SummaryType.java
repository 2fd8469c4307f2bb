package kd.bos.entity.list;

/**
 * How a grid column is totalled; the values run from NOT (0) through SUM (1) to COUNT (5), the summing kinds
 * being SUM to COUNT.
 */
public enum SummaryType {
	/**
	 * Each constant carries its own value, so reordering the constants does not change getValue.
	 */
	NOT(0), SUM(1), MAX(2), MIN(3), AVG(4), COUNT(5);

	private final int value;

	SummaryType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
