package cn.galritra.aubo_sdk.aubo.entity;

import cn.galritra.aubo_sdk.aubo.enums.PayloadIdentifyMoveAxis;
import lombok.Builder;
import lombok.Data;

import java.util.List;

/**
 * Lombok generates the builder plus getters, setters, equals, hashCode and toString. Accessor
 * names keep the snake_case field names, e.g. getMove_axis().
 */
@Builder
@Data
public class TrajConfig {

  private List<Enveloping> envelopings;
  private PayloadIdentifyMoveAxis move_axis;// payload identify 移动轴选择
  private List<Double> init_joint;// payload identify initial joint
  private List<Double> upper_joint_bound;// payload identify max position
  private List<Double> lower_joint_bound;// payload identify min position
  private List<Double> max_velocity;// payload identify max velocity
  private List<Double> max_acceleration;// payload identify max acceleration
}
