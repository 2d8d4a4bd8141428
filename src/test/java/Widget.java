/** A class in the unnamed package, for generation. */
public class Widget {
	public int size() {
		return 1;
	}
}
