package kd.bos.list;

import java.util.ArrayList;

/**
 * The primary keys and key ranges a linked list is restricted to; empty when it is not restricted.
 */
public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {
	/**
	 * Kept at 1 so serialized collections still read back when the class changes.
	 */
	private static final long serialVersionUID = 1L;
}
