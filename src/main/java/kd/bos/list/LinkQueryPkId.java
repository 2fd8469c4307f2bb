package kd.bos.list;

import java.io.Serializable;

/**
 * A primary key a linked list is restricted to, or a range of long keys (start and end included).
 */
public class LinkQueryPkId implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object pkId;
	private Long startPkId;
	private Long endPkId;

	/** For reading back from JSON. */
	private LinkQueryPkId() {
	}

	/**
	 * A single key; the range bounds stay null.
	 */
	public LinkQueryPkId(Object pkId) {
		this.pkId = pkId;
	}

	/**
	 * A range of keys, both bounds included; the single key stays null.
	 */
	public LinkQueryPkId(Long startPkId, Long endPkId) {
		this.startPkId = startPkId;
		this.endPkId = endPkId;
	}

	/** The single key, or null for a range. */
	public Object getPkId() {
		return pkId;
	}

	public Long getStartPkId() {
		return startPkId;
	}

	public Long getEndPkId() {
		return endPkId;
	}
}
