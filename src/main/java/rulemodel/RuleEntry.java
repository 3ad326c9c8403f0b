package rulemodel;

/**
 * One line of the downloaded notification rule file: the package and the whole line.
 */
public class RuleEntry {
    public String pkg;
    public String rule;

    public RuleEntry(String pkg, String rule) {
        this.pkg = pkg;
        this.rule = rule;
    }
}
