/*
 * Groups one set of payload-calibration data (joint positions, joint velocities and currents, each
 * a list), created through the Lombok builder.
 */
package cn.galritra.aubo_sdk.aubo.entity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class PayloadCalibData {

    /**
     * 关节位置
     */
    private List<Double> q;

    /**
     * 关节速度
     */
    private List<Double> qd;

    /**
     * 当前电流
     */
    private List<Double> current;
}
