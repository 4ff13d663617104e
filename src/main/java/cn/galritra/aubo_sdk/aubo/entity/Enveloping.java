/*
 * Describes an enveloping body by its shape, a list of shape arguments and an STL file path.
 */
package cn.galritra.aubo_sdk.aubo.entity;

import cn.galritra.aubo_sdk.aubo.enums.EnvelopingShape;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class Enveloping {
    private EnvelopingShape shape;

    private List<Double> ep_args;

    private String stl_path;
}
