/*
 * Builds a read-only catalogue of RTDE topic configurations, with one map of input topics and one
 * of output topics, each keyed by topic name, and a combined index keyed by numeric topic id. The
 * constructor fills the input pool from a fixed table. It fills the output pool from RtdeTopic's
 * generated topic pool when that yields at least one complete entry, and otherwise from a second
 * fixed table. Both pools are then merged into the id index, so the index must be built last. Name
 * and id lookups answer null or false when nothing matches, while the bulk getters return mutable
 * copies. A lazily created shared instance is available through double-checked locking, and the
 * public constructor also lets callers build their own instances.
 */
package cn.galritra.aubo_sdk.aubo_sdk;

import cn.galritra.aubo_sdk.aubo.entity.RtdeTopic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * RTDE Topic Recipe 类
 * 
 * 这是一个标准类，用于存储所有RTDE Topic的配置信息，包括：
 * - Input Topic: 输入到RTDE的Topic配置
 * - Output Topic: 从RTDE接收的Topic配置
 */
public class RtdeRecipe {
    
    /** 单例实例 */
    private static volatile RtdeRecipe instance;
    
    /**
     * Input Topic 配置映射
     */
    private final Map<String, TopicConfig> topicInputPool;
    
    /**
     * Output Topic 配置映射
     * 包含所有可以通过从RTDE接收数据获取的Topic
     */
    private final Map<String, TopicConfig> topicOutputPool;
    
    /**
     * Topic ID 映射表（用于快速查找）
     */
    private final Map<Integer, TopicConfig> topicIdMap;

    /**
     * Names of the input topics in the fixed table. For each constant, its name(), for example
     * "set_recipe", is both the key createInputPool uses and the stored topicName, so
     * getInputTopic(TopicInputPoolEnum.set_recipe.name()) finds the entry. The declaration order
     * of the constants is not used anywhere in this class.
     */
    public enum TopicInputPoolEnum {
        // Input Registers
        set_recipe,
        input_bit_registers0_to_31,
        input_bit_registers32_to_63,
        input_bit_registers64_to_127,
        input_int_registers_0,
        input_float_registers_0,
        input_double_registers_0,
        input_int16_registers_0,
        input_int16_registers0_to_63,

        // Control Inputs
        speed_slider_mask,
        speed_slider_fraction,
        standard_digital_output_mask,
        configurable_digital_output_mask,
        standard_digital_output,
        configurable_digital_output,
        tool_digital_output,
        standard_analog_output_type,
        standard_analog_output_mask,
        standard_analog_output,
        debug,
        tool_digital_output_mask,
        rtde_input_max
    }

    /**
     * Names of the output topics in the fixed fallback table. They become keys only when the
     * generated RtdeTopic pool yields nothing. Otherwise the output pool is keyed by RtdeTopic
     * names, and this enum is not consulted at all.
     */
    public enum TopicOutputPoolEnum {
        // 系统状态 (只读)
        timestamp,
        line_number,
        runtime_state,

        // Output Registers (只读)
        output_bit_registers_0_to_63,
        output_bit_registers_64_to_127,
        output_int_registers_0,
        output_float_registers_0,
        output_double_registers_0,

        // 从RTDE机械臂接收的Input Registers (只读)
        input_bit_registers_r0_to_63,
        input_bit_registers_r64_to_127,
        input_int_registers_r0,
        input_float_registers_r0,
        input_double_registers_r0,

        // Modbus (只读)
        modbus_signals,
        modbus_signals_errors,

        // 从RTDE机械臂接收的Input 16 (只读)
        input_int16_registers_r0,
        input_int16_registers_0_to_63,

        // Runtime
        runtime_context,

        // 机器人状态 (只读)
        message,
        target_q,
        target_qd,
        target_qdd,
        target_current,
        target_moment,
        actual_q,
        actual_qd,
        actual_current,
        joint_control_output,
        joint_temperatures,
        actual_joint_voltage,
        joint_mode,
        actual_execution_time,
        robot_mode,
        safety_mode,
        safety_status,
        robot_status_bits,
        safety_status_bits,
        speed_scaling,
        target_speed_fraction,
        actual_TCP_pose,
        actual_TCP_speed,
        actual_TCP_force,
        target_TCP_pose,
        target_TCP_speed,
        elbow_position,
        elbow_velocity,
        actual_momentum,
        tcp_force_scalar,
        future_path_points,
        actual_main_voltage,
        actual_robot_voltage,
        actual_robot_current,
        joint_torque_sensor,
        operationalModeSelectorInput,
        threePositionEnablingDeviceInput,
        masterboard_temperature,

        // 数字IO (只读)
        standard_digital_input_bits,
        tool_digital_input_bits,
        configurable_digital_input_bits,
        link_digital_input_bits,
        standard_digital_output_bits,
        tool_digital_output_bits,
        configurable_digital_output_bits,
        link_digital_output_bits,

        // 模拟IO (只读)
        standard_analog_input_values,
        tool_analog_input_values,
        standard_analog_output_values,
        tool_analog_output_values,

        // 特殊状态 (只读)
        is_simulation_enabled,
        collision_level,
        master_io_current,
        euromap67_input_bits,
        euromap67_output_bits,
        euromap67_24V_voltage,
        euromap67_24V_current,
        tool_mode,
        tool_output_mode,
        tool_output_voltage,
        tool_output_current,
        tool_voltage_48V,
        tool_current,
        tool_temperature,
        actual_tool_accelerometer,
        motion_progress,
        actual_qdd,
        controlbox_humidity,
        actual_tool_pose,
        /**
         * rtde_output_max sits between actual_tool_pose and actual_TCP_force_sensor here, and the
         * table stores it with id 77. This class stores, indexes and validates it like any other
         * output topic.
         */
        rtde_output_max,
        actual_TCP_force_sensor,
        fc_cond_fullfiled,
        actual_payload,
        tool_button_status,
        handle_status

    }

    /**
     * 获取单例实例
     * 
     * @return RtdeRecipe实例
     */
    public static RtdeRecipe getInstance() {
        // The first, unsynchronised check lets every call after initialisation return without
        // taking the lock. Because the field is volatile, a thread that reads a non-null reference
        // also sees the maps fully built by the constructor.
        if (instance == null) {
            synchronized (RtdeRecipe.class) {
                // The second check runs under the lock and covers two threads that both passed the
                // first check. Only the first thread to enter builds the instance, and the second
                // finds it set and reuses it.
                if (instance == null) {
                    // Construction happens under the class lock, so on this path the pool
                    // builders, including the RtdeTopic.getTopicPool() call, run once for the
                    // shared instance.
                    instance = new RtdeRecipe();
                }
            }
        }
        return instance;
    }

    /**
     * 构造函数
     */
    public RtdeRecipe() {
        // Each builder returns an unmodifiable view, so after construction none of the three maps
        // can change through this class.
        this.topicInputPool = createInputPool();
        this.topicOutputPool = createOutputPool();
        // This must follow both pool assignments, because createTopicIdMap reads topicInputPool
        // and topicOutputPool. If it were moved earlier, those fields would still be null and the
        // constructor would throw a NullPointerException.
        this.topicIdMap = createTopicIdMap();
    }

    /**
     * 创建Input Topic池
     * 
     * @return Input Topic配置映射
     */
    private Map<String, TopicConfig> createInputPool() {
        // Ids fall into two bands. Unprefixed entries use 100 to 104, 168, 232, 296 and 360, and
        // prefixed entries use 0 to 12. No id repeats within this table, but some repeat ids in
        // the output fallback table, which matters in createTopicIdMap.
        Map<String, TopicConfig> pool = new HashMap<>();

        // Input Registers
        pool.put(TopicInputPoolEnum.set_recipe.name(), new TopicConfig("set_recipe", false, 100, "Set "));
        pool.put(TopicInputPoolEnum.input_bit_registers0_to_31.name(), new TopicConfig("input_bit_registers0_to_31", false, 101, "General purpose bits This range of the boolean input registers is reserved for FieldBus/PLC interface usage."));
        pool.put(TopicInputPoolEnum.input_bit_registers32_to_63.name(), new TopicConfig("input_bit_registers32_to_63", false, 102, "General purpose bits This range of the boolean input registers is reserved for FieldBus/PLC interface usage."));
        pool.put(TopicInputPoolEnum.input_bit_registers64_to_127.name(), new TopicConfig("input_bit_registers64_to_127", false, 103, "64 general purpose bits X: [64..127] - The upper range of the boolean input registers can be used by external RTDE clients (i.e aubo_studio plugins)."));
        pool.put(TopicInputPoolEnum.input_int_registers_0.name(), new TopicConfig("input_int_registers_0", false, 104, "48 general purpose integer registers X: [0..23] - The lower range of the integer input registers is reserved for FieldBus/PLC interface usage. X: [24..47] - The upper range of the integer input registers can be used by external RTDE clients (i.e aubo_studio plugins)."));
        pool.put(TopicInputPoolEnum.input_float_registers_0.name(), new TopicConfig("input_float_registers_0", false, 168, "48 general purpose integer registers X: [0..23] - The lower range of the integer input registers is reserved for FieldBus/PLC interface usage. X: [24..47] - The upper range of the integer input registers can be used by external RTDE clients (i.e aubo_studio plugins)."));
        pool.put(TopicInputPoolEnum.input_double_registers_0.name(), new TopicConfig("input_double_registers_0", false, 232, "48 general purpose double registersX: [0..23]  - The lower range of the double input registers is reserved for FieldBus/PLC interface usage.X: [24..47] - The upper range of the double input registers can be used by external RTDE clients (i.e aubo_studio plugins)."));
        // Empty descriptions are stored as given, so getDescription returns "" for these entries
        // rather than null.
        pool.put(TopicInputPoolEnum.input_int16_registers_0.name(), new TopicConfig("input_int16_registers_0", false, 296, ""));
        pool.put(TopicInputPoolEnum.input_int16_registers0_to_63.name(), new TopicConfig("input_int16_registers0_to_63", false, 360, ""));

        // Control Inputs
        pool.put(TopicInputPoolEnum.speed_slider_mask.name(), new TopicConfig("speed_slider_mask", true, 0, "0 = don't change speed slider with this input 1 = use speed_slider_fraction to set speed slider value"));
        pool.put(TopicInputPoolEnum.speed_slider_fraction.name(), new TopicConfig("speed_slider_fraction", true, 1, "new speed slider value "));
        pool.put(TopicInputPoolEnum.standard_digital_output_mask.name(), new TopicConfig("standard_digital_output_mask", true, 2, "Standard digital outputs "));
        pool.put(TopicInputPoolEnum.configurable_digital_output_mask.name(), new TopicConfig("configurable_digital_output_mask", true, 3, "Configurable digital outputs"));
        pool.put(TopicInputPoolEnum.standard_digital_output.name(), new TopicConfig("standard_digital_output", true, 4, "Standard digital outputs "));
        pool.put(TopicInputPoolEnum.configurable_digital_output.name(), new TopicConfig("configurable_digital_output", true, 5, "Configurable digital outputs"));
        pool.put(TopicInputPoolEnum.tool_digital_output.name(), new TopicConfig("tool_digital_output", true, 6, "Tool digital outputs Bits 0-1: output state, remaining bits are reserved for future use"));
        pool.put(TopicInputPoolEnum.standard_analog_output_type.name(), new TopicConfig("standard_analog_output_type", true, 7, "Output domain {0=current[A], 1=voltage[V]}  Bits 0-1: standard_analog_output_0 | standard_analog_output_1"));
        pool.put(TopicInputPoolEnum.standard_analog_output_mask.name(), new TopicConfig("standard_analog_output_mask", true, 8, "Standard analog output 0 (ratio) [0..1] "));
        pool.put(TopicInputPoolEnum.standard_analog_output.name(), new TopicConfig("standard_analog_output", true, 9, "Standard analog output 1 (ratio) [0..1] "));
        pool.put(TopicInputPoolEnum.debug.name(), new TopicConfig("debug", true, 10, "Debug for internal use "));
        pool.put(TopicInputPoolEnum.tool_digital_output_mask.name(), new TopicConfig("tool_digital_output_mask", true, 11, "Tool digital outputs mask"));
        // rtde_input_max is registered with id 12 like the other control inputs, so
        // isValidInputTopic("rtde_input_max") returns true.
        pool.put(TopicInputPoolEnum.rtde_input_max.name(), new TopicConfig("rtde_input_max", true, 12, ""));

        // Calling put or remove on the returned view throws UnsupportedOperationException. The
        // HashMap underneath is reachable only through this view.
        return Collections.unmodifiableMap(pool);
    }

    /**
     * 创建Output Topic池
     * 
     * @return Output Topic配置映射
     */
    private Map<String, TopicConfig> createOutputPool() {
        // Generated topics take priority. Whenever RtdeTopic supplies at least one usable entry,
        // the fixed table below is skipped entirely, and none of its ids or descriptions apply.
        Map<String, TopicConfig> generatedPool = createOutputPoolFromGeneratedTopics();
        // An empty result covers two cases: a null generated pool, and a pool whose entries were
        // all dropped as incomplete. Either case falls through to the fixed table.
        if (!generatedPool.isEmpty()) {
            return generatedPool;
        }

        // This fallback table is keyed by TopicOutputPoolEnum names. Unprefixed entries use ids
        // from 100 to 600. Prefixed entries use ids 0 to 82, skipping 35 to 39, 46, 51 and 59. No
        // id repeats inside this table.
        Map<String, TopicConfig> pool = new HashMap<>();

        // 系统状态 (只读)
        pool.put(TopicOutputPoolEnum.timestamp.name(), new TopicConfig("timestamp", false, 100, "Time elapsed since the controller was started [s]"));
        pool.put(TopicOutputPoolEnum.line_number.name(), new TopicConfig("line_number", false, 101, "line number set by setPlanContext"));
        pool.put(TopicOutputPoolEnum.runtime_state.name(), new TopicConfig("runtime_state", false, 102, "Program state"));

        // Output Registers (只读)
        pool.put(TopicOutputPoolEnum.output_bit_registers_0_to_63.name(), new TopicConfig("output_bit_registers_0_to_63", false, 103, "64 [000..063] General purpose bits"));
        pool.put(TopicOutputPoolEnum.output_bit_registers_64_to_127.name(), new TopicConfig("output_bit_registers_64_to_127", false, 104, "64 [064..127] general purpose bits"));
        pool.put(TopicOutputPoolEnum.output_int_registers_0.name(), new TopicConfig("output_int_registers_0", false, 105, "48 general purpose integer registersX: [0..23] - The lower range of the integer output registers is reserved for FieldBus/PLC interface usage. X: [24..47] - The upper range of the integer output registers can be used by external RTDE clients (i.e aubo_studio plugins)."));
        pool.put(TopicOutputPoolEnum.output_float_registers_0.name(), new TopicConfig("output_float_registers_0", false, 169, "48 general purpose integer registersX: [0..23] - The lower range of the integer output registers is reserved for FieldBus/PLC interface usage. X: [24..47] - The upper range of the integer output registers can be used by external RTDE clients (i.e aubo_studio plugins)."));
        pool.put(TopicOutputPoolEnum.output_double_registers_0.name(), new TopicConfig("output_double_registers_0", false, 233, "48 general purpose double registersX: [0..23] - The lower range of the double output registers is reserved for FieldBus/PLC interface usage. X: [24..47] - The upper range of the double output registers can be used by external RTDE clients (i.e aubo_studio plugins)."));

        // 从RTDE机械臂接收的Input Registers (只读)
        pool.put(TopicOutputPoolEnum.input_bit_registers_r0_to_63.name(), new TopicConfig("input_bit_registers_r0_to_63", false, 297, "[0..63] General purpose bits This range of the boolean output registers is reserved for FieldBus/PLC interface usage."));
        pool.put(TopicOutputPoolEnum.input_bit_registers_r64_to_127.name(), new TopicConfig("input_bit_registers_r64_to_127", false, 298, "64 [64..127] general purpose bits"));
        pool.put(TopicOutputPoolEnum.input_int_registers_r0.name(), new TopicConfig("input_int_registers_r0", false, 299, "([0 .. 48]) 48 general purpose integer registersX: [0..23] - The lower range of the integer input registers is reserved for FieldBus/PLC interface usage. X: [24..47] - The upper range of the integer input registers can be used by external RTDE clients (i.e aubo_studio plugins)."));
        pool.put(TopicOutputPoolEnum.input_float_registers_r0.name(), new TopicConfig("input_float_registers_r0", false, 363, "([0 .. 48]) 48 general purpose integer registersX: [0..23] - The lower range of the integer input registers is reserved for FieldBus/PLC interface usage. X: [24..47] - The upper range of the integer input registers can be used by external RTDE clients (i.e aubo_studio plugins)."));
        pool.put(TopicOutputPoolEnum.input_double_registers_r0.name(), new TopicConfig("input_double_registers_r0", false, 427, "([0 .. 48]) 48 general purpose double registersX: [0..23] - The lower range of the double input registers is reserved for FieldBus/PLC interface usage. X: [24..47] - The upper range of the double input registers can be used by external RTDE clients (i.e aubo_studio plugins)."));

        // Modbus (只读)
        pool.put(TopicOutputPoolEnum.modbus_signals.name(), new TopicConfig("modbus_signals", false, 500, "Modbus signals from connected modbus slaves"));
        pool.put(TopicOutputPoolEnum.modbus_signals_errors.name(), new TopicConfig("modbus_signals_errors", false, 501, "Modbus signals request status from connected modbus slaves"));

        // 从RTDE机械臂接收的Input 16 (只读)
        pool.put(TopicOutputPoolEnum.input_int16_registers_r0.name(), new TopicConfig("input_int16_registers_r0", false, 502, "input_int16_registers_r0"));
        pool.put(TopicOutputPoolEnum.input_int16_registers_0_to_63.name(), new TopicConfig("input_int16_registers_0_to_63", false, 566, " "));

        // Runtime
        pool.put(TopicOutputPoolEnum.runtime_context.name(), new TopicConfig("runtime_context", false, 600, " "));

        // 机器人状态 (只读)
        pool.put(TopicOutputPoolEnum.message.name(), new TopicConfig("message", true, 0, "Robot message from controller"));
        pool.put(TopicOutputPoolEnum.target_q.name(), new TopicConfig("target_q", true, 1, "Target joint positions"));
        pool.put(TopicOutputPoolEnum.target_qd.name(), new TopicConfig("target_qd", true, 2, "Target joint velocities"));
        pool.put(TopicOutputPoolEnum.target_qdd.name(), new TopicConfig("target_qdd", true, 3, "Target joint accelerations"));
        pool.put(TopicOutputPoolEnum.target_current.name(), new TopicConfig("target_current", true, 4, "Target joint currents"));
        pool.put(TopicOutputPoolEnum.target_moment.name(), new TopicConfig("target_moment", true, 5, "Target joint moments (torques)"));
        pool.put(TopicOutputPoolEnum.actual_q.name(), new TopicConfig("actual_q", true, 6, "Actual joint positions"));
        pool.put(TopicOutputPoolEnum.actual_qd.name(), new TopicConfig("actual_qd", true, 7, "Actual joint velocities"));
        pool.put(TopicOutputPoolEnum.actual_current.name(), new TopicConfig("actual_current", true, 8, "Actual joint currents"));
        pool.put(TopicOutputPoolEnum.joint_control_output.name(), new TopicConfig("joint_control_output", true, 9, "Joint control currents"));
        pool.put(TopicOutputPoolEnum.joint_temperatures.name(), new TopicConfig("joint_temperatures", true, 10, "Temperature of each joint in degrees Celsius"));
        pool.put(TopicOutputPoolEnum.actual_joint_voltage.name(), new TopicConfig("actual_joint_voltage", true, 11, "Actual joint voltages"));
        pool.put(TopicOutputPoolEnum.joint_mode.name(), new TopicConfig("joint_mode", true, 12, "Joint control modes Please see Remote Control Via TCP/IP - 16496"));
        pool.put(TopicOutputPoolEnum.actual_execution_time.name(), new TopicConfig("actual_execution_time", true, 13, "Controller real-time thread execution time"));
        pool.put(TopicOutputPoolEnum.robot_mode.name(), new TopicConfig("robot_mode", true, 14, "Robot mode Please see Remote Control Via TCP/IP - 16496"));
        pool.put(TopicOutputPoolEnum.safety_mode.name(), new TopicConfig("safety_mode", true, 15, "Safety mode Please see Remote Control Via TCP/IP - 16496"));
        pool.put(TopicOutputPoolEnum.safety_status.name(), new TopicConfig("safety_status", true, 16, "Safety ststus"));
        pool.put(TopicOutputPoolEnum.robot_status_bits.name(), new TopicConfig("robot_status_bits", true, 17, "Bits 0-3: Is power on | Is program running | Isteach button pressed | Is power button pressed"));
        pool.put(TopicOutputPoolEnum.safety_status_bits.name(), new TopicConfig("safety_status_bits", true, 18, "Bits 0-10: Is normal mode | Is reduced mode | | Is protectivestopped | Is recovery mode | Is safeguard stopped | Is system emergency stopped | Is robot emergency stopped | Is emergency stopped | Is violation | Is fault | Is stopped due to safety"));
        pool.put(TopicOutputPoolEnum.speed_scaling.name(), new TopicConfig("speed_scaling", true, 19, "Speed scaling of the trajectory limiter"));
        pool.put(TopicOutputPoolEnum.target_speed_fraction.name(), new TopicConfig("target_speed_fraction", true, 20, "Target speed fraction"));
        pool.put(TopicOutputPoolEnum.actual_TCP_pose.name(), new TopicConfig("actual_TCP_pose", true, 21, "Actual Cartesian coordinates of the tool:(x,y,z,rx,ry,rz), where rx, ry and rz is a rotation vector representation of the tool orientation"));
        pool.put(TopicOutputPoolEnum.actual_TCP_speed.name(), new TopicConfig("actual_TCP_speed", true, 22, "Actual speed of the tool given in Cartesian coordinates"));
        pool.put(TopicOutputPoolEnum.actual_TCP_force.name(), new TopicConfig("actual_TCP_force", true, 23, "Generalized forces in the TCP"));
        pool.put(TopicOutputPoolEnum.target_TCP_pose.name(), new TopicConfig("target_TCP_pose", true, 24, "Target Cartesian coordinates of the tool:(x,y,z,rx,ry,rz), where rx, ry and rz is a rotation vector representation of the tool orientation"));
        pool.put(TopicOutputPoolEnum.target_TCP_speed.name(), new TopicConfig("target_TCP_speed", true, 25, "Target speed of the tool given in Cartesian coordinates"));
        pool.put(TopicOutputPoolEnum.elbow_position.name(), new TopicConfig("elbow_position", true, 26, "Position of robot elbow in Cartesian Base Coordinates"));
        pool.put(TopicOutputPoolEnum.elbow_velocity.name(), new TopicConfig("elbow_velocity", true, 27, "Velocity of robot elbow in Cartesian Base Coordinates"));
        pool.put(TopicOutputPoolEnum.actual_momentum.name(), new TopicConfig("actual_momentum", true, 28, "Norm of Cartesian linear momentum"));
        pool.put(TopicOutputPoolEnum.tcp_force_scalar.name(), new TopicConfig("tcp_force_scalar", true, 29, "TCP force scalar [N]"));
        pool.put(TopicOutputPoolEnum.future_path_points.name(), new TopicConfig("future_path_points", true, 30, "Get future path points joint"));
        pool.put(TopicOutputPoolEnum.actual_main_voltage.name(), new TopicConfig("actual_main_voltage", true, 31, "Safety Control Board: Main voltage"));
        pool.put(TopicOutputPoolEnum.actual_robot_voltage.name(), new TopicConfig("actual_robot_voltage", true, 32, "Safety Control Board: Robot voltage (48V)"));
        pool.put(TopicOutputPoolEnum.actual_robot_current.name(), new TopicConfig("actual_robot_current", true, 33, "Safety Control Board: Robot current"));
        pool.put(TopicOutputPoolEnum.joint_torque_sensor.name(), new TopicConfig("joint_torque_sensor", true, 34, "Joint torque sensor"));
        pool.put(TopicOutputPoolEnum.operationalModeSelectorInput.name(), new TopicConfig("operationalModeSelectorInput", true, 40, "Current state of the operational mode selector input"));
        pool.put(TopicOutputPoolEnum.threePositionEnablingDeviceInput.name(), new TopicConfig("threePositionEnablingDeviceInput", true, 41, ""));
        pool.put(TopicOutputPoolEnum.masterboard_temperature.name(), new TopicConfig("masterboard_temperature", true, 42, ""));

        // 数字IO (只读)
        pool.put(TopicOutputPoolEnum.standard_digital_input_bits.name(), new TopicConfig("standard_digital_input_bits", true, 43, "Current state of the standard digital inputs."));
        pool.put(TopicOutputPoolEnum.tool_digital_input_bits.name(), new TopicConfig("tool_digital_input_bits", true, 44, "Current state of the tool digital inputs and outputs."));
        pool.put(TopicOutputPoolEnum.configurable_digital_input_bits.name(), new TopicConfig("configurable_digital_input_bits", true, 45, "Current state of the safety inputs."));
        pool.put(TopicOutputPoolEnum.link_digital_input_bits.name(), new TopicConfig("link_digital_input_bits", true, 47, "Current state of the link digital inputs."));
        pool.put(TopicOutputPoolEnum.standard_digital_output_bits.name(), new TopicConfig("standard_digital_output_bits", true, 48, "Current state of the standard digital outputs."));
        pool.put(TopicOutputPoolEnum.tool_digital_output_bits.name(), new TopicConfig("tool_digital_output_bits", true, 49, "Current state of the tool digital inputs and outputs."));
        pool.put(TopicOutputPoolEnum.configurable_digital_output_bits.name(), new TopicConfig("configurable_digital_output_bits", true, 50, "Current state of the safety outputs."));
        pool.put(TopicOutputPoolEnum.link_digital_output_bits.name(), new TopicConfig("link_digital_output_bits", true, 52, "Current state of the link digital outputs."));

        // 模拟IO (只读)
        pool.put(TopicOutputPoolEnum.standard_analog_input_values.name(), new TopicConfig("standard_analog_input_values", true, 53, "Current values of the standard analog inputs."));
        pool.put(TopicOutputPoolEnum.tool_analog_input_values.name(), new TopicConfig("tool_analog_input_values", true, 54, "Current values of the tool analog inputs."));
        pool.put(TopicOutputPoolEnum.standard_analog_output_values.name(), new TopicConfig("standard_analog_output_values", true, 55, "Current values of the standard analog outputs."));
        pool.put(TopicOutputPoolEnum.tool_analog_output_values.name(), new TopicConfig("tool_analog_output_values", true, 56, "Current values of the tool analog outputs."));

        // 特殊状态 (只读)
        pool.put(TopicOutputPoolEnum.is_simulation_enabled.name(), new TopicConfig("is_simulation_enabled", true, 57, ""));
        pool.put(TopicOutputPoolEnum.collision_level.name(), new TopicConfig("collision_level", true, 58, ""));
        pool.put(TopicOutputPoolEnum.master_io_current.name(), new TopicConfig("master_io_current", true, 60, "I/O current [A]"));
        pool.put(TopicOutputPoolEnum.euromap67_input_bits.name(), new TopicConfig("euromap67_input_bits", true, 61, "Euromap67 input bits"));
        pool.put(TopicOutputPoolEnum.euromap67_output_bits.name(), new TopicConfig("euromap67_output_bits", true, 62, "Euromap67 output bits"));
        pool.put(TopicOutputPoolEnum.euromap67_24V_voltage.name(), new TopicConfig("euromap67_24V_voltage", true, 63, "Euromap 24V voltage [V]"));
        pool.put(TopicOutputPoolEnum.euromap67_24V_current.name(), new TopicConfig("euromap67_24V_current", true, 64, "Euromap 24V current [A]"));
        pool.put(TopicOutputPoolEnum.tool_mode.name(), new TopicConfig("tool_mode", true, 65, "Tool mode Please see Remote Control Via TCP/IP - 16496"));
        pool.put(TopicOutputPoolEnum.tool_output_mode.name(), new TopicConfig("tool_output_mode", true, 66, "The current output mode"));
        pool.put(TopicOutputPoolEnum.tool_output_voltage.name(), new TopicConfig("tool_output_voltage", true, 67, "Tool output voltage [V]"));
        pool.put(TopicOutputPoolEnum.tool_output_current.name(), new TopicConfig("tool_output_current", true, 68, "Tool current [A]"));
        pool.put(TopicOutputPoolEnum.tool_voltage_48V.name(), new TopicConfig("tool_voltage_48V", true, 69, ""));
        pool.put(TopicOutputPoolEnum.tool_current.name(), new TopicConfig("tool_current", true, 70, ""));
        pool.put(TopicOutputPoolEnum.tool_temperature.name(), new TopicConfig("tool_temperature", true, 71, "Tool temperature in degrees Celsius"));
        pool.put(TopicOutputPoolEnum.actual_tool_accelerometer.name(), new TopicConfig("actual_tool_accelerometer", true, 72, "Tool x, y and z accelerometer values"));
        pool.put(TopicOutputPoolEnum.motion_progress.name(), new TopicConfig("motion_progress", true, 73, "Trajectory running progress"));
        pool.put(TopicOutputPoolEnum.actual_qdd.name(), new TopicConfig("actual_qdd", true, 74, "Actual joint accelerations"));
        pool.put(TopicOutputPoolEnum.controlbox_humidity.name(), new TopicConfig("controlbox_humidity", true, 75, "Controbox humidity"));
        pool.put(TopicOutputPoolEnum.actual_tool_pose.name(), new TopicConfig("actual_tool_pose", true, 76, "Actual Cartesian coordinates of the tool(without TCP)"));
        pool.put(TopicOutputPoolEnum.rtde_output_max.name(), new TopicConfig("rtde_output_max", true, 77, ""));
        pool.put(TopicOutputPoolEnum.actual_TCP_force_sensor.name(), new TopicConfig("actual_TCP_force_sensor", true, 78, "TCP force sensor"));
        pool.put(TopicOutputPoolEnum.fc_cond_fullfiled.name(), new TopicConfig("fc_cond_fullfiled", true, 79, ""));
        pool.put(TopicOutputPoolEnum.actual_payload.name(), new TopicConfig("actual_payload", true, 80, "Actual payload"));
        pool.put(TopicOutputPoolEnum.tool_button_status.name(), new TopicConfig("tool_button_status", true, 81, "Tool button status"));
        pool.put(TopicOutputPoolEnum.handle_status.name(), new TopicConfig("handle_status", true, 82, "Handle button io status"));

        // The same unmodifiable wrapping as the input pool, so createOutputPool returns a
        // read-only map on both of its paths.
        return Collections.unmodifiableMap(pool);
    }

    /**
     * Converts RtdeTopic's generated pool into TopicConfig entries keyed by topic name. It returns
     * an empty map when there is no pool or no complete entry, and createOutputPool reads that
     * empty map as the signal to use its fixed table.
     */
    private Map<String, TopicConfig> createOutputPoolFromGeneratedTopics() {
        Map<String, RtdeTopic> genTopicPool = RtdeTopic.getTopicPool();
        if (genTopicPool == null) {
            // This immutable empty map is only ever tested with isEmpty by createOutputPool, so it
            // never becomes the output pool.
            return Collections.emptyMap();
        }
        Map<String, TopicConfig> pool = new HashMap<>();
        // Only the values are read. The generated pool's own keys are ignored, and each entry is
        // re-keyed by its getTopicName().
        for (RtdeTopic t : genTopicPool.values()) {
            // Entries without a name or an id are dropped silently, since the name is the map key
            // and the id is required as an int. The null id check also keeps the unboxing into the
            // int constructor parameter from throwing a NullPointerException.
            if (t == null || t.getTopicName() == null || t.getTopicId() == null) {
                continue;
            }
            // needPrefix becomes true only when getNeedPrefix() equals Boolean.TRUE, so a null or
            // false value gives false. No description is carried over, so every generated entry
            // reports "".
            TopicConfig config = new TopicConfig(
                    t.getTopicName(),
                    Boolean.TRUE.equals(t.getNeedPrefix()),
                    t.getTopicId(),
                    ""
            );
            // Two generated topics with the same name collapse into one entry, and whichever the
            // iteration visits last wins.
            pool.put(t.getTopicName(), config);
        }
        // The result is read-only, like the fixed tables, so the choice between the two sources
        // makes no difference to mutability.
        return Collections.unmodifiableMap(pool);
    }

    /**
     * 创建Topic ID映射表（用于快速查找）
     * 
     * @return Topic ID映射表
     */
    private Map<Integer, TopicConfig> createTopicIdMap() {
        // One index serves both directions and is keyed by topic id alone. The needPrefix flag is
        // not part of the key, so entries with equal ids collide whatever their prefix flags.
        Map<Integer, TopicConfig> idMap = new HashMap<>();
        
        // 添加Input Topic
        topicInputPool.values().forEach(config -> {
            // Input entries are written first, so any later put with the same id replaces them in
            // this index.
            idMap.put(config.getTopicId(), config);
        });
        
        // 添加Output Topic
        topicOutputPool.values().forEach(config -> {
            // Output entries are written second, so for any id present in both pools the output
            // entry wins. With the fallback table, getTopicById(100) returns timestamp rather than
            // set_recipe, and getTopicById(0) returns message rather than speed_slider_mask. The
            // replaced input entries stay reachable by name through getInputTopic. If the
            // generated pool held duplicate ids, which entry survived would depend on HashMap
            // iteration order.
            idMap.put(config.getTopicId(), config);
        });
        
        // The index is exposed only through the lookup below, and this view prevents any change to
        // it after construction.
        return Collections.unmodifiableMap(idMap);
    }

    /**
     * 根据Topic名称获取Input Topic配置
     * 
     * @param topicName Topic名称
     * @return Topic配置，如果不存在则返回null
     */
    public TopicConfig getInputTopic(String topicName) {
        // Matches the name exactly and case-sensitively against the fixed input table. An unknown
        // name, or null, yields null rather than an exception, because the backing HashMap accepts
        // null lookups.
        return topicInputPool.get(topicName);
    }

    /**
     * 根据Topic名称获取Output Topic配置
     * 
     * @param topicName Topic名称
     * @return Topic配置，如果不存在则返回null
     */
    public TopicConfig getOutputTopic(String topicName) {
        // The names accepted here depend on the branch createOutputPool took. With generated
        // topics the keys are RtdeTopic names; otherwise they are the TopicOutputPoolEnum names.
        // An unknown name or null yields null.
        return topicOutputPool.get(topicName);
    }

    /**
     * 根据Topic ID获取Topic配置
     * 
     * @param topicId Topic ID
     * @return Topic配置，如果不存在则返回null
     */
    public TopicConfig getTopicById(int topicId) {
        // The int is boxed to Integer for the lookup. Because the index is merged, an id shared by
        // both pools returns the output entry; use getInputTopic by name to reach the input entry.
        return topicIdMap.get(topicId);
    }

    /**
     * 获取所有Input Topic
     * 
     * @return Input Topic配置映射的副本
     */
    public Map<String, TopicConfig> getAllInputTopics() {
        // Each call builds a new mutable HashMap, and changes to it never reach the pool. The
        // TopicConfig values are the same objects held by the pool, but they have only final
        // fields, so they cannot be altered through the copy.
        return new HashMap<>(topicInputPool);
    }

    /**
     * 获取所有Output Topic
     * 
     * @return Output Topic配置映射的副本
     */
    public Map<String, TopicConfig> getAllOutputTopics() {
        // Same copying rule as getAllInputTopics. The contents reflect whichever source filled the
        // output pool at construction, and an instance's output pool never switches source
        // afterwards.
        return new HashMap<>(topicOutputPool);
    }

    /**
     * 检查Topic名称是否为有效的Input Topic
     * 
     * @param topicName Topic名称
     * @return 是否为有效的Input Topic
     */
    public boolean isValidInputTopic(String topicName) {
        // Checks only name membership; the id and prefix flag play no part. A null name returns
        // false.
        return topicInputPool.containsKey(topicName);
    }

    /**
     * 检查Topic名称是否为有效的Output Topic
     * 
     * @param topicName Topic名称
     * @return 是否为有效的Output Topic
     */
    public boolean isValidOutputTopic(String topicName) {
        // Validity is judged against the output pool as built, so whether a name passes depends on
        // whether generated topics were available when this instance was constructed.
        return topicOutputPool.containsKey(topicName);
    }

    /**
     * Topic配置类
     * 
     * 包含Topic的名称、是否需要前缀、Topic ID和描述信息
     */
    public static class TopicConfig {
        /** Topic名称 */
        private final String topicName;
        
        /** 是否需要前缀 */
        private final boolean needPrefix;
        
        /** Topic ID */
        private final int topicId;
        
        /** Topic描述 */
        private final String description;

        /**
         * 构造函数
         * 
         * @param topicName Topic名称
         * @param needPrefix 是否需要前缀
         * @param topicId Topic ID
         * @param description Topic描述
         */
        public TopicConfig(String topicName, boolean needPrefix, int topicId, String description) {
            // Values are stored without checks. A null name or description is kept, and any int,
            // including a negative one, is accepted as the id.
            this.topicName = topicName;
            this.needPrefix = needPrefix;
            this.topicId = topicId;
            this.description = description;
        }

        /**
         * 获取Topic名称
         * 
         * @return Topic名称
         */
        public String getTopicName() {
            // For generated entries this name is also the output pool key. For fixed-table entries
            // it equals the enum constant name used as the key.
            return topicName;
        }

        /**
         * 是否需要前缀
         * 
         * @return 是否需要前缀
         */
        public boolean isNeedPrefix() {
            // The flag is only stored and returned here. Nothing else in this class acts on it
            // beyond printing it in toString.
            return needPrefix;
        }

        /**
         * 获取Topic ID
         * 
         * @return Topic ID
         */
        public int getTopicId() {
            // This value is the key under which the config sits in the merged id index, so two
            // configs sharing it cannot both be found by getTopicById.
            return topicId;
        }

        /**
         * 获取Topic描述
         * 
         * @return Topic描述
         */
        public String getDescription() {
            // Generated entries always return "". Fixed-table entries return the text written in
            // their table, which for some entries is "" or a single space.
            return description;
        }

        /**
         * Only toString is overridden, so equals and hashCode keep identity semantics, and two
         * configs built with identical fields are not equal.
         */
        @Override
        public String toString() {
            // The description is left out. For example, the fallback timestamp entry prints as
            // TopicConfig{topicName='timestamp', topicId=100, needPrefix=false}, and configs
            // differing only in description print identically.
            return String.format("TopicConfig{topicName='%s', topicId=%d, needPrefix=%s}",
                    topicName, topicId, needPrefix);
        }
    }
}
