package com.veldevel.ocp.common.lang;

import lombok.Value;

/**
 * An immutable pair of two values.
 */
@Value(staticConstructor = "of")
public class Pair<L, R> {

    L left;
    R right;

}
