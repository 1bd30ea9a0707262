package com.landaria.config.entities;

/**
 * A config section or item that fills in its own defaults once Gson has read it.
 */
public interface IConfBase {

    /**
     * Expected to run after Gson has filled the fields; it gives defaults to the fields Gson left
     * null.
     */
    void validateFields();
}
