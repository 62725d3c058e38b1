// Replacement for the supplier network's receiving service (scmc/sup/CooperateService): keeps the messages it accepts.
package kd.scmc.sup.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CooperateServiceImpl {

    /** The messages accepted, in order (the host reads and clears it). */
    public static final List<Map<String, Object>> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public Map<String, Object> sync(Map<String, Object> message) {
        Map<String, Object> answer = new HashMap<>();
        String missing = message.get("billno") == null ? "billno" : message.get("optype") == null ? "optype" : null;
        answer.put("success", missing == null);
        if (missing == null) {
            RECEIVED.add(message);
        } else {
            answer.put("msg", "the message has no " + missing);
        }
        return answer;
    }
}
