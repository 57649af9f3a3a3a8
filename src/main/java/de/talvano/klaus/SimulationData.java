package de.talvano.klaus;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

import de.talvano.common.annotation.Keep;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

@Keep
public class SimulationData implements JsonSerializable {

    static {
        Logger.getLogger(SimulationData.class);
    }

    @Keep
    private Map<Integer, Set<Integer>> questionIdToCrossedAnswers;

    @Keep
    private float lineWidth;

    private SimulationData() {
    }

    public void write(Json json) {
        // Map keys end up as JSON object keys, which is why read converts them back.
        json.writeFields(this);
    }

    public void read(Json json, JsonValue value) {
        json.readField(this, "lineWidth", value);
        // A fresh map replaces any previous content, so reading is not additive.
        questionIdToCrossedAnswers = new HashMap<Integer, Set<Integer>>();

        // JSON object keys are read back as strings
        HashMap map = json.readValue("questionIdToCrossedAnswers", HashMap.class, value);

        for (Object key : map.keySet()) {
            // Each key string is parsed back to an Integer, e.g. "12" to 12. Each answer
            // is converted to an Integer in a new HashSet.
            Set<Integer> answers = new HashSet<Integer>();
            for (Object answer : (Collection) map.get(key)) {
                answers.add(((Number) answer).intValue());
            }
            questionIdToCrossedAnswers.put(Integer.parseInt(key.toString()), answers);
        }
    }
}
