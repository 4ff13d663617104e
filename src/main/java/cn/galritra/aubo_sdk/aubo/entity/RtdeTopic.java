package cn.galritra.aubo_sdk.aubo.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One RTDE output topic of the generated topic table: its name, its id, and whether it is a
 * per-robot topic that is subscribed with an "R<n>_" prefix.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RtdeTopic {
    private String topicName;
    private Integer topicId;
    private Boolean needPrefix;

    /**
     * The generated topic table, keyed by topic name. No table is generated in this build, so it
     * is empty and RtdeRecipe uses its own fixed table.
     */
    private static final Map<String, RtdeTopic> TOPIC_POOL = Collections.unmodifiableMap(new LinkedHashMap<>());

    public static Map<String, RtdeTopic> getTopicPool() {
        return TOPIC_POOL;
    }
}
