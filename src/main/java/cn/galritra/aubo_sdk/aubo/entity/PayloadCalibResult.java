package cn.galritra.aubo_sdk.aubo.entity;

import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * 负载辨识服务返回结果
 */
@Data
@Builder
public class PayloadCalibResult {
    /**
     * 负载质量
     */
    private Double mass;
    /**
     * 质心
     */
    private List<Double> com;
    /**
     * 负载的惯性张量
     */
    private List<Double> inertia;

    /**
     * 负载辨识服务结果错误码
     */
    private Integer error_code;


}
