/*
 * Attaches an optional priority to each Request and defines how priorities are ordered. Priorities
 * live in one static, synchronized weak map, so an entry goes once its Request is no longer
 * otherwise reachable. A Request without an entry gets a fresh NORMAL, sequence 0 priority that is
 * not stored.
 */
package okhttp3;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class OkPriority implements Comparable<OkPriority>{
    private static Map<Request, OkPriority> sReqPriorityMap =
            Collections.synchronizedMap(new WeakHashMap<Request, OkPriority>());

    public static OkPriority findPriority(Request req){
        OkPriority priority = sReqPriorityMap.get(req);
        if(priority == null){
            priority = new OkPriority(PriorityValue.NORMAL, 0);
        }
        return priority;
    }

    public static void setPriority(Request req, OkPriority priority){
        sReqPriorityMap.put(req, priority);
    }

    public enum PriorityValue {
        LOW,
        NORMAL,
        HIGH,
    }

    private PriorityValue value;
    private int sequence;

    public OkPriority(PriorityValue value, int sequence) {
        this.value = value;
        this.sequence = sequence;
    }

    @Override
    public int compareTo(@NonNull OkPriority another) {
        // Ascending order puts the higher value first, and within one value the larger sequence
        // first: HIGH against LOW gives 0 - 2 = -2, sequence 5 against 1 gives 1 - 5 = -4.
        return (value.ordinal() == another.value.ordinal())
                ? another.sequence - sequence
                : another.value.ordinal() - value.ordinal();
    }

    @Override
    public String toString() {
        return "OkPriority{" +
                "value=" + value +
                ", sequence=" + sequence +
                '}';
    }
}
