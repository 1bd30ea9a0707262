/*
 * Serializable base type for every configuration section, and each concrete section supplies its
 * own validateFields.
 */
package com.landaria.config.entities;

import java.io.Serializable;

public abstract class ConfBase implements IConfBase, Serializable {

    public ConfBase() {
    }

}
