/*
 * Lombok-generated builder and accessors hold one robot message's timestamp, trace level, code,
 * source and argument strings.
 */
package cn.galritra.aubo_sdk.aubo.entity;

import cn.galritra.aubo_sdk.aubo.enums.TraceLevel;
import lombok.Builder;
import lombok.Data;

/**
 * 机器人消息
 */
@Data
@Builder
public class RobotMsg {

    private Long timestamp;
    private TraceLevel level;
    private Integer code;
    private String source;
    private String[] args;

}
