/*
 * Plain holder for an interceptor chain result and the request it concerns.
 */
package cms;

public class JobState {
    public String tag;
    public boolean completed;
    public int priority;
    public AdRequest task;
}
