/*
 * A generic HashMap under the jpkj name, and Db returns each row as one.
 */
package jpkj;

import java.util.HashMap;

public class Map<K, V> extends HashMap<K, V> {
}
