/*
 * Lombok-generated builder and accessors hold one RTDE recipe: direction flag, channel, frequency,
 * trigger and segment names.
 */
package cn.galritra.aubo_sdk.aubo.entity;

import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * RTDE 订阅/发布配方
 */
@Data
@Builder
public class RtdeRecipe {
    private boolean to_server;
    private int chanel;
    private double frequency;
    private int trigger;
    private List<String> segments;
}
