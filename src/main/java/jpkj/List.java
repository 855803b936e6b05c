/*
 * A generic ArrayList under the jpkj name, used here for result rows and JSON batches.
 */
package jpkj;

import java.util.ArrayList;

public class List<T> extends ArrayList<T> {
}
