package kd.bos.dataentity.trace;

/**
 * A hint on how a trace span is recorded: whether it joins the outer monitoring (APM) call chain
 * or stays a local span.
 */
public class EntityTraceHint {
	/**
	 * The constructor is private and this is the only instance, so isLinkAPM is always false for a
	 * hint.
	 */
	private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint(false);

	private final boolean linkAPM;

	private EntityTraceHint(boolean linkAPM) {
		this.linkAPM = linkAPM;
	}

	/**
	 * The hint for a span that stays local, out of the APM call chain.
	 */
	public static EntityTraceHint getHintDisLinkAPM() {
		return DIS_LINK_APM;
	}

	public boolean isLinkAPM() {
		return linkAPM;
	}
}
