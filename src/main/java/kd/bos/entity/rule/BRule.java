package kd.bos.entity.rule;

/**
 * A business rule.
 */
public class BRule extends AbstractRule {
}
