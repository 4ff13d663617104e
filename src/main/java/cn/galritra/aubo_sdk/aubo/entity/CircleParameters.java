/*
 * Holds the arguments of one circular move: a via pose, a target pose, acceleration, speed, blend
 * radius, duration, helix, spiral, direction and loop count.
 */
package cn.galritra.aubo_sdk.aubo.entity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * Lombok supplies accessors, equals, hashCode, toString and a builder; fields left unset on the
 * builder stay null, and nothing here checks the ranges noted on the fields.
 */
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class CircleParameters {
    /**
    *位姿(到达点，xyz+"3个欧拉角"，或xyz+四元组)
    */
    private List<Double> pose_via;
    /**
     * 位姿(目标到达点，xyz+"3个欧拉角"，或xyz+四元组)
     */
    private List<Double> pose_to;
    /**
     * 正值（单轴加速度值 m/s2）
     */
    private Double a;
    /**
     * 正值（单轴速度值 m/s）
     */
    private Double v;
    /**
     * 正值（范围[0, 0.1]区间，单位为m）
     */
    private Double blend_radius;
    /**
     * 正值（时间设定）
     */
    private Double duration;
    /**
     * 正值/负值/0（单位mm）
     */
    private Double helix;
    /**
     * 正值/负值/0（单位mm）
     */
    private Double spiral;
    /**
     *-1/1/0
     *-1：逆时针；
     * 1：顺时针；
     * 0：不考虑方向
     */
    private Double direction;
    /**
     *正值（取值0-10）
     */
    private Integer loop_times;
}
