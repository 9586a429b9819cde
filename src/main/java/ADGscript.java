/**
 * Declares a single method, adg, that takes one line of text.
 */
public interface ADGscript {
	void adg(String line);
}
