/*
 * Carries the result of a conveyor calibration: tracking-axis reference position, encoder ticks
 * per unit, travel limit, working-window bounds, sensor offset, part length and an error code.
 */
package cn.galritra.aubo_sdk.aubo.entity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * The all-args constructor is package-private, so code outside this package creates instances
 * through builder().
 */
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class ConveyorCalibResult {
    /**
     *追踪轴位置，它的维度与追踪轴相同
     */
    private List<Double> track_ref;
    /**
     *外部轴电机每移动一格相关轴电机码盘的偏转值
     */
    private Integer tick_per_unit;
    /**
     *轨道移动约束边界，即机器人可到达的外部轴范围
     */
    private Double limit;
    /**
     *工作范围最小值距离相关原点值
     */
    private Double window_min;
    /**
     *工作范围最大值距离相关原点值
     */
    private Double window_max;
    /**
     *光电感应极限接受位置偏移;
     */
    private Double sensor_offset;
    /**
     *单个物件的长度
     */
    private Double work_length;
    /**
     *错误码
     */
    private Integer error_code;
}
