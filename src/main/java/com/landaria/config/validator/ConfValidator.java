package com.landaria.config.validator;

/**
 * Base class for configuration validators; it conveys the API that implementations follow.
 */
public abstract class ConfValidator {

    //set all the configuration fields that need validation.
    abstract void configFields();

    /**
     * Returns a fresh validator of the same kind; each subclass builds its own.
     */
    abstract ConfValidator newInstance();

}
